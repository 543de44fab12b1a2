package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

// A school sends Ana payment requests in the chat; she pays each with a stored card and her PIN through the gateway page.
@RunWith(RobolectricTestRunner.class)
public class PagoTest
{
	private String base;

	@Test
	public void payRequestsFromChatWithStoredCardAndPin() throws Exception
	{
		AppDriver.newProcess();
		StubServer server = AppDriver.server();
		base = Services.preferences().getUrlBaseServicios();
		int ana = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		int colegio = server.addUser("colegio", "clave", "+34622222222", "colegio@example.com");
		assertTrue("login", AppDriver.login("ana", "secreto") instanceof Integer);
		String sesion = post("Usuarios", "login", "usuario=colegio&pwd=" + Services.Utilidades().md5("clave")).getJSONObject("login").getString("sesion");
		String token = post("Payments", "getCardToken", "sesion=" + sesion + "&number=4111111111111111").getString("getcardtoken");
		LocalStorageServices.DatabaseService().guardarTarjetaCredito(new TarjetaCredito("Caducada", null, "tok_caducada", "0000"));
		LocalStorageServices.DatabaseService().guardarTarjetaCredito(new TarjetaCredito("Tarjeta terminada en 1111", null, token, "1111"));
		Services.preferences().setCodigoPago("1234");
		Chat.contacto = new ContactoModel();
		Chat.contacto.id = colegio;
		Chat.contacto.nombre = "colegio";
		Chat chat = Robolectric.buildActivity(Chat.class, new Intent()).setup().get();

		// Card 0 is unknown to the gateway: the bank's failure address gives 25 (rejected); card 1 pays: 24.
		String[] importes = { "30,00", "12,50" };
		int[] resultados = { 25, 24 }, avisos = { R.string.avisoPagoRechazado, R.string.avisoPagoPagado };
		for (int n = 0; n < 2; n++)
		{
			String op = server.addOperation(colegio, n + 1, importes[n], "Recibo");
			String adjunto = new JSONObject().put("operation", op).put("amount", importes[n]).put("description", "Recibo").put("url", base + "/pago/" + op).toString();
			post("Mensajes", "enviarMensaje", "sesion=" + sesion + "&grupo=0&destinos=" + ana + "&tipo_adjunto=23&mensaje=Recibo&ubicacion=" + URLEncoder.encode(adjunto, "UTF-8"));
			assertEquals(resultados[n], pay(chat, n, op, importes[n], avisos[n]));
			assertEquals(resultados[n], WebServiceServices.Web().verificarEstadoPago(op));
		}
		server.stop();
	}

	// "Pagar" on the newest request → RealizarPago → card → PIN (wrong, then right) → gateway page → bank address.
	private int pay(Chat chat, int tarjeta, String op, String importe, int aviso) throws Exception
	{
		for (int i = 0; i < 60 && !AppDriver.describe(chat).contains("pendiente: " + importe); i++, AppDriver.idle())
			chat.scrollTo(chat.adapter.getCount() - 1, 0);
		ArrayList<View> pagar = new ArrayList<>();
		chat.getWindow().getDecorView().findViewsWithText(pagar, chat.getString(R.string.managePayment), View.FIND_VIEWS_WITH_TEXT);
		pagar.get(pagar.size() - 1).performClick();
		Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
		RealizarPago pago = Robolectric.buildActivity(RealizarPago.class, intent).setup().get();
		assertTrue(AppDriver.describe(pago), AppDriver.describe(pago).contains(importe + "€"));
		((RecyclerView) pago.findViewById(R.id.realizar_pago_tarjetero)).scrollToPosition(tarjeta);
		AppDriver.idle();
		((RecyclerView) pago.findViewById(R.id.realizar_pago_tarjetero)).findViewHolderForAdapterPosition(tarjeta).itemView.performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		((TextView) pin.findViewById(R.id.textPin)).setText("9999");
		pin.findViewById(R.id.botonDialogoComprobarPin).performClick();
		assertEquals("wrong PIN", View.VISIBLE, pin.findViewById(R.id.textoErrorPin).getVisibility());
		((TextView) pin.findViewById(R.id.textPin)).setText("1234");
		pin.findViewById(R.id.botonDialogoComprobarPin).performClick();
		String pasarela = null;
		for (int i = 0; i < 50 && pasarela == null; i++, AppDriver.idle())
			pasarela = shadowOf(RealizarPago.webView).getLastLoadedUrl();
		assertEquals(base + "/pasarela/" + op, pasarela);
		// The web view follows the page's "Pagar" link to the bank's address.
		String banco = new String(new URL(pasarela).openStream().readAllBytes(), "UTF-8").replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		new URL(banco).openStream().readAllBytes();
		shadowOf(RealizarPago.webView).getWebViewClient().onPageStarted(RealizarPago.webView, banco, null);
		assertTrue(pago.isFinishing());
		int resultado = shadowOf(pago).getResultCode();
		shadowOf(chat).receiveResult(intent, resultado, shadowOf(pago).getResultIntent());
		AppDriver.idle();
		assertEquals(chat.getString(aviso), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		return resultado;
	}

	private JSONObject post(String c, String a, String form) throws Exception
	{
		URLConnection http = new URL(base + "/?c=" + c + "&a=" + a).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(form.getBytes("UTF-8"));
		return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8"));
	}
}
