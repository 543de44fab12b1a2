/*
 * Robolectric tests check how ana answers question messages. Bob, a second server user with his
 * own HTTP session, posts messages with tipo_adjunto 20 whose ubicacion holds an options JSON, and
 * ana's app, logged in, shows them in her chat with bob. The chat's responder button opens
 * ResponderMensaje. The first test ticks options, checks that recycled rows drop their ticks,
 * sends, and polls bob's new-message feed for the answer. The second checks that options show when
 * one of them is the "?otraresp?=" entry, in both single and multiple mode. anaLoggedInAndBob must
 * run first, because it sets the server, base URL, session and ids that everything else uses.
 */
package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;
import com.QuariMex.tokappschool.ResponderMensaje;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.payment.CheckboxAnswerAdapter;
import stubserver.StubServer;

// A multiple-choice question from bob shows in ana's chat; she ticks two options and sends them.
@RunWith(RobolectricTestRunner.class)
public class RespuestasTest
{
	@Test
	public void multipleChoiceAnswerReachesTheAsker() throws Exception
	{
		anaLoggedInAndBob();
		// "multiple" true lets more than one option be ticked; the options are listed in the order
		// the answer should join them.
		String pregunta = "{\"opciones\":[\"Lunes\",\"Martes\",\"Jueves\"],\"multiple\":true}";
		post(base, "Mensajes", "enviarMensaje", "sesion=" + sesion + "&destinos=" + ana + "&grupo=0&tipo_adjunto=20&mensaje=Dias&ubicacion=" + URLEncoder.encode(pregunta, "UTF-8"));

		Chat chat = chatWithBob();
		View responder = null;
		// Up to 50 rounds with an idle after each, until the chat renders a visible view with the
		// responder text.
		for (int i = 0; i < 50 && responder == null; i++, AppDriver.idle())
			responder = find(chat.getWindow().getDecorView(), chat.getString(R.string.responder));
		// On failure the message carries a description of the chat's screen.
		assertNotNull(AppDriver.describe(chat), responder);
		responder.performClick();
		Activity pantalla = AppDriver.follow(chat);
		assertEquals(ResponderMensaje.class, pantalla.getClass());

		((CheckBox) find(pantalla.getWindow().getDecorView(), "Lunes")).performClick();
		((CheckBox) find(pantalla.getWindow().getDecorView(), "Jueves")).performClick();
		// A recycled row must not keep the check of the option it showed before.
		RecyclerView lista = (RecyclerView) ((View) find(pantalla.getWindow().getDecorView(), "Lunes").getParent());
		CheckboxAnswerAdapter adapter = (CheckboxAnswerAdapter) lista.getAdapter();
		CheckboxAnswerAdapter.CheckboxAnswerHolder fila = (CheckboxAnswerAdapter.CheckboxAnswerHolder) adapter.onCreateViewHolder(lista, 0);
		// A fresh holder is bound first to row 0 (Lunes, ticked) and then to row 1 (Martes, never
		// ticked), so it must end unchecked.
		adapter.onBindViewHolder(fila, 0);
		adapter.onBindViewHolder(fila, 1);
		assertFalse(fila.checkBox.isChecked());

		pantalla.findViewById(R.id.botonEnviarRespuesta).performClick();
		String recibidos = "";
		// Polls bob's feed up to 50 times until the reply contains the ticked options joined in
		// list order with ", ".
		for (int i = 0; i < 50 && !recibidos.contains("Lunes, Jueves"); i++, AppDriver.idle())
			recibidos = post(base, "Mensajes", "getNuevosMensajesChat", "sesion=" + sesion + "&idContacto=" + ana + "&idGrupo=0&adelante=0").toString();
		assertTrue("bob got: " + recibidos, recibidos.contains("Lunes, Jueves"));
		// Sending must also close the answer screen.
		assertTrue(pantalla.isFinishing());
		server.stop();
	}

	// An "other answer" with no typed text ("?otraresp?=") still lets ana open both kinds of question.
	@Test
	public void otherAnswerWithNoTypedTextStillShowsTheOptions() throws Exception
	{
		anaLoggedInAndBob();
		Chat chat = chatWithBob();
		for (String multiple : new String[] { "false", "true" })
		{
			// A different title for each round lets the wait below tell the new message from the
			// previous one.
			String titulo = multiple.equals("true") ? "Varios" : "Uno";
			post(base, "Mensajes", "enviarMensaje", "sesion=" + sesion + "&destinos=" + ana + "&grupo=0&tipo_adjunto=20&mensaje=" + titulo + "&ubicacion="
				+ URLEncoder.encode("{\"opciones\":[\"Lunes\",\"?otraresp?=\"],\"multiple\":" + multiple + "}", "UTF-8"));
			// Scrolling to the last row each round makes the newest message get rendered so its
			// text can be found.
			for (int i = 0; i < 60 && !AppDriver.describe(chat).contains(titulo); i++, AppDriver.idle())
				chat.scrollTo(chat.adapter.getCount() - 1, 0);
			ArrayList<View> responder = new ArrayList<>();
			chat.getWindow().getDecorView().findViewsWithText(responder, chat.getString(R.string.responder), View.FIND_VIEWS_WITH_TEXT);
			// The last responder button is taken as the one on the message just sent.
			responder.get(responder.size() - 1).performClick();
			Activity pantalla = AppDriver.follow(chat);
			assertEquals(ResponderMensaje.class, pantalla.getClass());
			assertNotNull(AppDriver.describe(pantalla), find(pantalla.getWindow().getDecorView(), "Lunes"));
		}
		server.stop();
	}

	private StubServer server;
	private String base, sesion;
	private int ana, bob;

	// Ana logged in through the app; bob, on the server, with his own session.
	private void anaLoggedInAndBob() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		base = Services.preferences().getUrlBaseServicios();
		ana = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		bob = server.addUser("bob", "clave", "+34622222222", "bob@example.com");
		assertTrue("login", AppDriver.login("ana", "secreto") instanceof Integer);
		// The password goes as the app's md5 hash; the session in the reply's login object
		// authorizes bob's later posts.
		sesion = post(base, "Usuarios", "login", "usuario=bob&pwd=" + Services.Utilidades().md5("clave")).getJSONObject("login").getString("sesion");
	}

	// Ana's conversation with bob, open.
	private Chat chatWithBob()
	{
		ContactoModel contacto = new ContactoModel();
		contacto.id = bob;
		contacto.nombre = "bob";
		Chat.contacto = contacto;
		// The chat reads its contact from the static Chat.contacto, so it must be set before the
		// activity is built.
		return Robolectric.buildActivity(Chat.class, new Intent()).setup().get();
	}

	/**
	 * Depth-first search for the first TextView, or subclass such as a CheckBox, whose text equals
	 * the given string exactly. Visibility is checked only on the matching view itself, so a
	 * visible child of a hidden parent can still be returned. Gives null when nothing matches.
	 */
	private static View find(View view, String text)
	{
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static JSONObject post(String base, String c, String a, String form) throws Exception
	{
		// Posts the URL-encoded form to the stub server with the controller and action as query
		// parameters, then parses the whole reply as a JSON object; a reply that is not JSON
		// throws.
		HttpURLConnection http = (HttpURLConnection) new URL(base + "/?c=" + c + "&a=" + a).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
