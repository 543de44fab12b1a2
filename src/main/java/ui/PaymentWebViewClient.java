package ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.pulpiandroid.NuevaTarjetaActivity;

import core.AppSession;

/**
 * Follows the payment gateway's pages. When the gateway returns to the bank's OK or failure URL
 * of the profile, the screen closes with result 24 (paid) or 25 (rejected) and the message id; on
 * the page of a new card (Ayuda), a paid operation goes on to save the card, which answers instead.
 */
public class PaymentWebViewClient extends WebViewClient {
	public final Activity activity;

	public PaymentWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		PerfilModel perfil = Services.registro().getPerfil();
		int resultado = 0;
		if (!TextUtils.isEmpty(perfil.urlRespuestaBancoOk) && url.startsWith(perfil.urlRespuestaBancoOk)) {
			resultado = 24;
		} else if (!TextUtils.isEmpty(perfil.urlRespuestaBancoFallo) && url.startsWith(perfil.urlRespuestaBancoFallo)) {
			resultado = 25;
		}
		if (resultado != 0) {
			view.stopLoading();
			Intent data = new Intent();
			data.putExtra("messageId", activity.getIntent().getIntExtra("mensaje_id", AppSession.messageId));
			if (resultado == 24 && activity instanceof Ayuda)
				activity.startActivity(new Intent(activity, NuevaTarjetaActivity.class).putExtra("mensaje_id", AppSession.messageId)
						.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			else
				activity.setResult(resultado, data);
			activity.finish();
		}
	}
}
