package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;

import ui.PaymentWebViewClient;

/**
 * Help page: shows a web address inside the app.
 */
public class Ayuda extends Activity
{
	/** Whether the page shows its navigation buttons; callers set it before Show. */
	public static boolean botones = true;

	public static void Show(Activity activity, String url)
	{
		activity.startActivity(new Intent(activity, Ayuda.class).putExtra("url", url));
	}

	/** Text shown with the card page; the payment screen reads it before opening the page. */
	public static String infoText;

	/**
	 * Opens the gateway page of the payment request being paid (where a card is entered), for a
	 * provider with no stored card. The payment screen closes behind it, so the page answers the
	 * chat that opened that screen: the bank's failure address gives 25, its OK address goes on
	 * to save the card (PaymentWebViewClient).
	 */
	public static void openForProvider(Activity activity, String providerCode)
	{
		activity.startActivity(new Intent(activity, Ayuda.class).putExtra("url", ChatElementoMensajeModel.urlCompuesta)
				.putExtra("pago", true).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
	}

	/** Opens the same gateway page to pay with a card that is not stored yet. */
	public static void addNewCard(Activity activity, String user)
	{
		openForProvider(activity, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.setWebViewClient(getIntent().getBooleanExtra("pago", false) ? new PaymentWebViewClient(this) : new WebViewClient());
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
