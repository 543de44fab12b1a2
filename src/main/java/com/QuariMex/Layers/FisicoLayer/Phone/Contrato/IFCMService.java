package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;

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

}
