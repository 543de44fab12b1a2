package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.payment.CardListAdapter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

// A school sends Ana payment requests in the chat. She pays the first with a new card on the gateway's page,
// which saves the card and her first PIN, and the next with that card and the PIN; a page left unpaid and her
// own refusal reject the others. The history lists the payments under the card; its menu changes and forgets the PIN.
@RunWith(RobolectricTestRunner.class)
public class PagoTest
{
	private String base, sesion, op;
	private StubServer server;
	private int ana, colegio, requests;
	private Chat chat;
	private Intent request, started;

	@Test
	public void payRequestsFromChatWithNewCardThenStoredCardAndPin() throws Exception
	{
		startChat();

		// Offline, "Realizar pago" fetches the operation without holding the screen, and comes back to be
		// tapped again when it can't; online, the payment screen opens once the operation has come.
		View pagar = pending("30,00");
		ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo conectada = red.getActiveNetworkInfo();
		shadowOf(red).setActiveNetworkInfo(null);
		pagar.performClick();
		AppDriver.until(pagar::isEnabled);
		assertEquals(chat.getString(R.string.managePayment), ((TextView) pagar).getText().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		shadowOf(red).setActiveNetworkInfo(conectada);
		pagar.performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// No card yet: "Pagar" opens the gateway's page; Ana types her card there and the bank's OK address
		// leads to the card screen, which verifies and saves the card and asks for her first PIN.
		RealizarPago pago = opened("30,00");
		pago.findViewById(R.id.botonMostrarPIN).performClick();
		server.typeCard(op, "4111111111111111");
		Ayuda ayuda = next(Ayuda.class);
		assertEquals(base + "/pago/" + op, bank((WebView) ((ViewGroup) ayuda.findViewById(android.R.id.content)).getChildAt(0)));
		NuevaTarjetaActivity nueva = next(NuevaTarjetaActivity.class);
		Dialog pin = ShadowDialog.getLatestDialog();
		((TextView) pin.findViewById(R.id.textPin)).setText("1234");
		((TextView) pin.findViewById(R.id.textPinConfirm)).setText("1234");
		pin.findViewById(R.id.botonDialogoComprobarPin).performClick();
		((TextView) nueva.findViewById(R.id.textoDescripcionTarjeta)).setText("Mi tarjeta");
		((TextView) nueva.findViewById(R.id.textoBanco)).setText("Mi banco");
		shadowOf(nueva).clickMenuItem(R.id.menu_item_accept);
		answer(nueva, 24, R.string.avisoPagoPagado);
		assertEquals("1234", Services.preferences().getCodigoPago());
		ArrayList<TarjetaCredito> cards = LocalStorageServices.DatabaseService().getTarjetasCredito();
		assertEquals("Mi tarjeta 1111", cards.get(0).getDescripcion() + " " + cards.get(0).getDigitos());
		assertEquals(1, shown(chat.getString(R.string.verPagos)).size());

		// The stored card and the PIN (a wrong one is refused) pay the next request.
		pago = request("12,50");
		((RecyclerView) pago.findViewById(R.id.realizar_pago_tarjetero)).findViewHolderForAdapterPosition(0).itemView.performClick();
		pin = ShadowDialog.getLatestDialog();
		((TextView) pin.findViewById(R.id.textPin)).setText("9999");
		pin.findViewById(R.id.botonDialogoComprobarPin).performClick();
		assertEquals("wrong PIN", View.VISIBLE, pin.findViewById(R.id.textoErrorPin).getVisibility());
		((TextView) pin.findViewById(R.id.textPin)).setText("1234");
		pin.findViewById(R.id.botonDialogoComprobarPin).performClick();
		for (int i = 0; i < 50 && shadowOf(RealizarPago.webView).getLastLoadedUrl() == null; i++)
			AppDriver.idle();
		assertEquals(base + "/pasarela/" + op, bank(RealizarPago.webView));
		answer(pago, 24, R.string.avisoPagoPagado);

		// Another card on a page nobody pays: the bank's failure address rejects it. With two more cards stored
		// the list runs past the screen: scrolled to its end and back, a tapped card is the one lit, and a row
		// that showed the new-card entry shows a card's settings button and front again.
		TarjetaCredito guardada = LocalStorageServices.DatabaseService().getTarjetasCredito(RealizarPago.provider.gateway).get(0);
		for (String digitos : new String[] { "2222", "3333" })
			LocalStorageServices.DatabaseService().guardarTarjetaCredito(new TarjetaCredito(0, "Otra", guardada.getNombreBanco(),
				guardada.getToken(), digitos, guardada.getProvider(), guardada.getGatewayId(), false));
		pago = request("8,00");
		RecyclerView tarjetero = pago.findViewById(R.id.realizar_pago_tarjetero);
		tarjetero.scrollToPosition(3);
		AppDriver.idle();
		tarjetero.scrollToPosition(1);
		AppDriver.idle();
		CardListAdapter.CardHolder segunda = (CardListAdapter.CardHolder) tarjetero.findViewHolderForAdapterPosition(1);
		segunda.itemView.performClick();
		assertEquals(pago.getResources().getDrawable(R.drawable.fondo_tarjeta_seleccionada).getConstantState(), segunda.cardView.getBackground().getConstantState());
		ShadowDialog.getLatestDialog().findViewById(R.id.botonDialogoCancelar).performClick();
		tarjetero.scrollToPosition(3);
		AppDriver.idle();
		CardListAdapter.CardHolder fila = (CardListAdapter.CardHolder) pago.cardAdapter.onCreateViewHolder(tarjetero, 0);
		pago.cardAdapter.onBindViewHolder(fila, 3);
		pago.cardAdapter.onBindViewHolder(fila, 0);
		assertEquals(View.VISIBLE, fila.settingsButton.getVisibility());
		assertEquals(View.VISIBLE, fila.frontBackground.getVisibility());
		tarjetero.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.botonAgregarTarjeta).performClick();
		ayuda = next(Ayuda.class);
		bank((WebView) ((ViewGroup) ayuda.findViewById(android.R.id.content)).getChildAt(0));
		answer(ayuda, 25, R.string.avisoPagoRechazado);

		// Ana refuses the last one: PagoRechazado marks the message and tells the server.
		pago = request("5,00");
		pago.findViewById(R.id.botonRechazarPago).performClick();
		PagoRechazado rechazado = next(PagoRechazado.class);
		assertTrue(AppDriver.describe(rechazado).contains(rechazado.getString(R.string.pagoRechazadoTitulo)));
		shadowOf(pago).receiveResult(started, shadowOf(rechazado).getResultCode(), shadowOf(rechazado).getResultIntent());
		for (int i = 0; i < 50 && WebServiceServices.Web().verificarEstadoPago(op) != 25; i++)
			AppDriver.idle();
		answer(pago, 25, R.string.avisoPagoRechazado);
		assertEquals(2, shown(chat.getString(R.string.chatPagoRechazado)).size());

		// "Ver pagos" opens the history: tapping the card lists its two payments.
		shown(chat.getString(R.string.verPagos)).get(0).performClick();
		HistoricoPagos historico = next(HistoricoPagos.class);
		for (int i = 0; i < 50 && historico.loadingLayout.getVisibility() == View.VISIBLE; i++)
			AppDriver.idle();
		historico.cardsRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals(2, historico.paymentsList.getAdapter().getCount());

		// On the card's back, "default" edits it: renamed only, it stays the default card; saving opens a new history.
		RecyclerView.ViewHolder tarjeta = historico.cardsRecycler.findViewHolderForAdapterPosition(0);
		tarjeta.itemView.findViewById(R.id.botonAjustes).performClick();
		tarjeta.itemView.findViewById(R.id.botonTarjetaPredeterminada).performClick();
		NuevaTarjetaActivity edicion = next(NuevaTarjetaActivity.class);
		((TextView) edicion.findViewById(R.id.textoDescripcionTarjeta)).setText("Tarjeta del cole");
		shadowOf(edicion).clickMenuItem(R.id.menu_item_accept);
		historico = next(HistoricoPagos.class);
		assertTrue(LocalStorageServices.DatabaseService().getTarjetasCredito().get(0).isDefault());

		// The menu changes the PIN (the old one asked), then forgets it with the cards.
		shadowOf(historico).clickMenuItem(R.id.action_cambiar_pin);
		Dialog cambio = ShadowDialog.getLatestDialog();
		((TextView) cambio.findViewById(R.id.textoViejoPin)).setText("1234");
		((TextView) cambio.findViewById(R.id.textoNuevoPin)).setText("4321");
		((TextView) cambio.findViewById(R.id.textoConfirmaPin)).setText("4321");
		cambio.findViewById(R.id.botonDialogoAceptar).performClick();
		assertEquals("4321", Services.preferences().getCodigoPago());

		// With the server out of reach, paying with the card and the PIN tells Ana so instead of showing an empty page.
		pago = request("1,00");
		((RecyclerView) pago.findViewById(R.id.realizar_pago_tarjetero)).findViewHolderForAdapterPosition(0).itemView.performClick();
		pin = ShadowDialog.getLatestDialog();
		((TextView) pin.findViewById(R.id.textPin)).setText("4321");
		server.stop();
		pin.findViewById(R.id.botonDialogoComprobarPin).performClick();
		String error = pago.getString(R.string.errorAlCompletarPago);
		for (int i = 0; i < 50 && !error.equals(message()); i++)
			AppDriver.idle();
		assertEquals(error, message());

		shadowOf(historico).clickMenuItem(R.id.action_forgot_pin);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals("", Services.preferences().getCodigoPago());
		assertEquals(0, LocalStorageServices.DatabaseService().numeroTarjetasGuardadas());
	}

	// Cards the payment screen can't use are left aside: another gateway's card stays stored when Ana leaves the screen,
	// one stored without its token is not offered, and a new card the server can't be reached to verify is not stored.
	@Test
	public void cardsOfAnotherGatewayOrWithoutTokenAreLeftAside() throws Exception
	{
		startChat();
		LocalStorageServices.DatabaseService().guardarTarjetaCredito(new TarjetaCredito("Otra", "Otro banco", "tok_otra4242", "4242", "paycomet"));
		request("3,00").onBackPressed();
		assertEquals(1, LocalStorageServices.DatabaseService().numeroTarjetasGuardadas());

		LocalStorageServices.DatabaseService().guardarTarjetaCredito(new TarjetaCredito(0, "Vieja", "Banco", null, "0000", null, true));
		RecyclerView tarjetero = request("2,00").findViewById(R.id.realizar_pago_tarjetero);
		assertEquals(1, tarjetero.getAdapter().getItemCount());

		tarjetero.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.botonAgregarTarjeta).performClick();
		Ayuda ayuda = next(Ayuda.class);
		server.typeCard(op, "4111111111111111");
		bank((WebView) ((ViewGroup) ayuda.findViewById(android.R.id.content)).getChildAt(0));
		server.stop();
		assertTrue(next(NuevaTarjetaActivity.class).isFinishing());
		assertEquals(1, LocalStorageServices.DatabaseService().numeroTarjetasGuardadas());
	}

	// Ana, logged in, has the school's chat open.
	private void startChat() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		base = Services.preferences().getUrlBaseServicios();
		ana = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		colegio = server.addUser("colegio", "clave", "+34622222222", "colegio@example.com");
		assertTrue("login", AppDriver.login("ana", "secreto") instanceof Integer);
		sesion = post("Usuarios", "login", "usuario=colegio&pwd=" + Services.Utilidades().md5("clave")).getJSONObject("login").getString("sesion");
		Chat.contacto = new ContactoModel();
		Chat.contacto.id = colegio;
		Chat.contacto.nombre = "colegio";
		chat = Robolectric.buildActivity(Chat.class, new Intent()).setup().get();
	}

	// The school sends a request; "Realizar pago" on it opens the payment screen for the chat's result.
	private RealizarPago request(String importe) throws Exception
	{
		pending(importe).performClick();
		return opened(importe);
	}

	// The school sends a request; gives its "Realizar pago" button once the chat shows it.
	private View pending(String importe) throws Exception
	{
		op = server.addOperation(colegio, ++requests, importe, "Recibo");
		String adjunto = new JSONObject().put("operation", op).put("amount", importe).put("description", "Recibo").put("url", base + "/pago/" + op).toString();
		post("Mensajes", "enviarMensaje", "sesion=" + sesion + "&grupo=0&destinos=" + ana + "&tipo_adjunto=23&mensaje=Recibo&ubicacion=" + URLEncoder.encode(adjunto, "UTF-8"));
		for (int i = 0; i < 60 && !AppDriver.describe(chat).contains("pendiente: " + importe); i++, AppDriver.idle())
			chat.scrollTo(chat.adapter.getCount() - 1, 0);
		ArrayList<View> pagar = shown(chat.getString(R.string.managePayment));
		return pagar.get(pagar.size() - 1);
	}

	// The payment screen the tap opens, once the operation has come from the server.
	private RealizarPago opened(String importe) throws Exception
	{
		RealizarPago pago = next(RealizarPago.class);
		request = started;
		assertTrue(AppDriver.describe(pago), AppDriver.describe(pago).contains(importe + "€"));
		AppDriver.idle();
		return pago;
	}

	// The web view follows the gateway page's "Pagar" link to the bank's address; gives the page's address.
	private String bank(WebView web) throws Exception
	{
		String page = shadowOf(web).getLastLoadedUrl();
		String banco = new String(new URL(page).openStream().readAllBytes(), "UTF-8").replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		new URL(banco).openStream().readAllBytes();
		shadowOf(web).getWebViewClient().onPageStarted(web, banco, null);
		return page;
	}

	// The screen that closed answers the chat's request (Android forwards it there); the chat tells Ana.
	private void answer(Activity from, int result, int aviso) throws Exception
	{
		assertTrue(from.isFinishing());
		assertTrue(from instanceof RealizarPago || (from.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertEquals(result, shadowOf(from).getResultCode());
		shadowOf(chat).receiveResult(request, result, shadowOf(from).getResultIntent());
		AppDriver.idle();
		assertEquals(chat.getString(aviso), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(result, WebServiceServices.Web().verificarEstadoPago(op));
	}

	private String message()
	{
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private ArrayList<View> shown(String text)
	{
		ArrayList<View> views = new ArrayList<>();
		chat.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views;
	}

	// The next screen the app started, of the given class (Robolectric lists every start, for a result or not).
	private <T extends Activity> T next(Class<T> screen) throws Exception
	{
		AppDriver.until(() -> (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& started.getComponent().getClassName().equals(screen.getName()));
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private JSONObject post(String c, String a, String form) throws Exception
	{
		URLConnection http = new URL(base + "/?c=" + c + "&a=" + a).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(form.getBytes("UTF-8"));
		return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8"));
	}
}
