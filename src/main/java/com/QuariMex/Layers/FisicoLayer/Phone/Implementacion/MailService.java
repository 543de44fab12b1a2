package com.QuariMex.Layers.FisicoLayer.Phone.Implementacion;

import android.content.Intent;
import android.net.Uri;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Contrato.IMailService;

public class MailService implements IMailService {

	/**
	 * Opens the mail app with a new message to mailTo. A mailto intent cannot choose the sender, so
	 * mailFrom is left to the mail app's account.
	 */
	@Override
	public void componer(String mailFrom, String mailTo) {
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailTo));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ApplicationService.getAppContext().startActivity(intent);
		} catch (Exception ex) {
			Services.logger().registrarExcepcion(ex);
		}
	}
}
