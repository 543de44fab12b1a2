/*
 * SMS contract: checking whether sending is possible and whether a SIM is usable, and sending a
 * message with failures passed to a callback instead of thrown.
 */
package com.QuariMex.Layers.FisicoLayer.Phone.Contrato;

import android.app.Activity;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoDisponibleException;

public interface ISMSService {
	public boolean PuedeEnviarSMS();
	public void checkSIM() throws SIMNoDisponibleException;
	public void enviarSMS(String smsBody, String toPhoneNumber, Activity activity, IAction<Exception> onErrorSMS);
	public void enviarSMS(String smsBody, Activity activity, String countryCode, IAction<Exception> onError);
}
