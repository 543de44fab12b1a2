package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;

import errors.LowImportanceChannelException;
import exceptions.SilentChannelException;

public interface IFCMService {
	public void forzarSincronizarPush();
	/**
	 * This is the only member here that declares a checked Exception.
	 */
	public String RegistrarGCM() throws Exception;
	void sincronizarPushAsync() ;
	/**
	 * The Boolean result is delivered through the callback, not returned.
	 */
	void pushRegistradoAsync(IActionEx<Boolean> onResult);

	/**
	 * Android 8+: throws LowImportanceChannelException when the notification channel's importance is too low
	 * to sound, SilentChannelException when it has no sound.
	 */
	void comprobarCanalNotificaciones(Context context) throws SilentChannelException, LowImportanceChannelException;

}
