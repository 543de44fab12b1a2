/*
 * Drives one user's chat screen through Robolectric while the second user acts only through HTTP
 * calls to the StubServer, so every message, typing notice and answer crosses the server. start
 * gives each test a fresh process and server, makes the two users contacts and logs ana in with
 * ContactosTest's helpers, and stop shuts the server down. Tests open the conversation with
 * abrirChat and wait on conditions with esperar. They read what bob's side received with nuevos,
 * and send as bob with enviar or post.
 */
package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.QuariMex.ImagenFullscreen;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Model.ChatElementoMensajeModel;
import com.QuariMex.Layers.FisicoLayer.WebService.Core.Client;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;
import com.QuariMex.tokappschool.ResponderMensaje;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

// Two users: ana uses the app (logged in on its login screen, chat opened from the contact list);
// bob writes from another device, through the server's API.
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	private StubServer server;
	/**
	 * base is the service root read from the app's preferences, so direct calls reach the same
	 * server the app uses; bobSesion signs every request made as bob.
	 */
	private String base, bobSesion;
	/**
	 * User ids handed out by the server, used as message destinations and as context menu item
	 * ids.
	 */
	private int ana, bob;
	private ContactosActivity main;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		base = Services.preferences().getUrlBaseServicios();
		ana = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		bob = server.addUser("bob", "clave", "+34622222222", "bob@example.com");
		// ana's own API login is needed only to add bob as her contact; the password goes as its
		// MD5, the same hash the app's profile keeps.
		String anaSesion = post("Usuarios", "login", "usuario=ana&pwd=" + Services.Utilidades().md5("secreto")).getJSONObject("login").getString("sesion");
		post("Contactos", "BuscarContacto", "sesion=" + anaSesion + "&username=bob");
		// bob's session is kept in a field because enviar, nuevos and the typing notice all sign
		// with it.
		bobSesion = post("Usuarios", "login", "usuario=bob&pwd=" + Services.Utilidades().md5("clave")).getJSONObject("login").getString("sesion");
		// The app login followed by a sync leaves bob as row 0 of ana's contact list, the row
		// abrirChat taps.
		main = ContactosTest.login("ana", "secreto");
		ContactosTest.sync(main);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** Taps bob in the contact list: his conversation opens. */
	private ActivityController<Chat> abrirChat() throws Exception
	{
		((ListView) main.contentView).performItemClick(null, 0, 0);
		// Row 0 is bob, the only contact; the wait for the loading view to go means each test
		// starts on a loaded conversation.
		ActivityController<Chat> controller = AppDriver.opened(Chat.class);
		esperar(() -> controller.get().getBinding().loadingView.getVisibility() != View.VISIBLE);
		return controller;
	}

	interface Hecho
	{
		/**
		 * Allowed to throw, so conditions can call helpers that make HTTP requests, such as
		 * nuevos.
		 */
		boolean get() throws Exception;
	}

	/** Lets the app's threads and its 5 s chat sync run until hecho holds (at most 100 times 200 ms). */
	private static void esperar(Hecho hecho) throws Exception
	{
		// The condition is checked before each idle step, and after 100 failed steps the assert
		// stops the test instead of looping on; a condition that holds after three steps returns
		// with i at 3.
		for (int i = 0; !hecho.get(); i++)
		{
			assertTrue(i < 100);
			AppDriver.idle();
		}
	}

	private static boolean visible(Chat chat, int id)
	{
		View vista = chat.findViewById(id);
		// A view missing from the layout, such as an attachment icon with no row holding it,
		// counts as not visible.
		return vista != null && vista.getVisibility() == View.VISIBLE;
	}

	/** Scrolls the conversation to the message that says texto and returns its row (null if not there). */
	private static View fila(Chat chat, String texto) throws Exception
	{
		ListView lista = (ListView) chat.findViewById(R.id.listaMensajesChat);
		// Only message items are searched and other adapter items are skipped; the first message
		// containing texto wins.
		for (int i = 0; i < chat.adapter.getCount(); i++)
			if (chat.adapter.getItem(i) instanceof ChatElementoMensajeModel && ((ChatElementoMensajeModel) chat.adapter.getItem(i)).getMensaje().mensaje.contains(texto))
			{
				chat.scrollTo(i, 0);
				AppDriver.idle();
				// A ListView holds children only for the rows on screen, so the index is taken
				// relative to the first visible one: message 7, with row 5 first on screen, is
				// child 2.
				return lista.getChildAt(i - lista.getFirstVisiblePosition());
			}
		return null;
	}

	private static Spanned texto(View fila)
	{
		// Cast to Spanned so tests can count the ImageSpan or BackgroundColorSpan marks set on the
		// row's text.
		return (Spanned) ((TextView) fila.findViewById(R.id.chatMensaje)).getText();
	}

	/** bob sends ana a message with an attachment as his phone does (a file goes up with it). */
	private void enviar(int tipo, String mensaje, String ubicacion, File archivo) throws Exception
	{
		// destinos is ana's id and grupo 0 makes it a direct message. tipo_adjunto is the kind
		// these tests vary: 1 photo, 2 position, 3 video, 11 company, 12 offer, 20 question, 21
		// question with an image. ubicacion carries whatever that kind needs: a path, coordinates,
		// an id or JSON.
		HashMap<String, String> form = new HashMap<>(Map.of("sesion", bobSesion, "destinos", "" + ana, "grupo", "0", "mensaje", mensaje,
				"tipo_adjunto", "" + tipo, "ubicacion", ubicacion));
		// With no file, no path is given and the form goes without an upload; otherwise the file
		// travels as the uploadedfile part.
		new Client(base + "/?c=Mensajes&a=enviarMensaje", form, null, archivo == null ? null : archivo.getPath(), "uploadedfile").Enviar();
	}

	/** What bob's phone gets on its next sync (the server hands each message and typing notice out once). */
	private String nuevos() throws Exception
	{
		// Each call takes what is queued, so a later call sees only what arrived since the earlier
		// one; the typing test depends on this.
		return post("Mensajes", "getNuevosMensajesChat", "sesion=" + bobSesion + "&idContacto=0&idGrupo=0&adelante=0").toString();
	}

	@Test
	public void sentTextReachesBobAndGetsTheDeliveredTick() throws Exception
	{
		ActivityController<Chat> controller = abrirChat();
		Chat chat = controller.get();
		// A fresh conversation shows the empty notice.
		assertTrue(AppDriver.describe(chat).contains("Aún no hay mensajes"));
		chat.getBinding().messageInput.setText("Hola Bob");
		chat.findViewById(R.id.chatBotonEnviar).performClick();
		AppDriver.idle();
		String pantalla = AppDriver.describe(chat);
		// Right after one idle step, the sent row shows with the Ahora time and the empty notice
		// is gone.
		assertTrue(pantalla, pantalla.contains("Hola Bob") && pantalla.contains("Ahora") && !pantalla.contains("Aún no hay mensajes"));

		// The delivered tick can only show after bob's side has fetched the message, so that is
		// awaited first.
		esperar(() -> nuevos().contains("Hola Bob"));
		// bob's device got it: ana's sync learns it was delivered and shows the tick
		esperar(() -> visible(chat, R.id.chatEntregado));
		controller.pause().stop().destroy();
	}

	@Test
	public void receivedPhotoOpensFullScreenTypingShowsAndClearedHistoryStaysCleared() throws Exception
	{
		ActivityController<Chat> controller = abrirChat();
		File foto = File.createTempFile("foto", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", foto);
		// For a photo, ubicacion is the file's path, and the file itself goes up with the form.
		enviar(1, "Mira", foto.getPath(), foto);
		esperar(() -> visible(controller.get(), R.id.chatIconoAdjunto));
		// chatAviso, which shows in the emptied conversation later, stays hidden while the photo
		// row is there.
		assertTrue(!visible(controller.get(), R.id.chatAviso));
		// Closed fully, so the next abrirChat builds a new screen that reads the stored
		// conversation.
		controller.pause().stop().destroy();

		// opened again, the photo comes from the phone's store: its thumbnail opens it full screen
		ActivityController<Chat> otra = abrirChat();
		esperar(() -> visible(otra.get(), R.id.chatIconoAdjunto));
		otra.get().findViewById(R.id.chatIconoAdjunto).performClick();
		ImagenFullscreen imagen = AppDriver.opened(ImagenFullscreen.class).get();
		assertTrue(((ImageView) imagen.findViewById(R.id.imagenFullscreen)).getDrawable() != null);
		otra.pause().stop().destroy();

		// history cleared from the contact list (context menu): still empty after the next sync,
		// which brings bob's "is typing" row, gone a few seconds later
		main.onContextItemSelected(new MenuBuilder(main).add(0, bob, 5, "x"));
		// The clear above used bob's user id as the item id and order 5 as the action, the pair
		// ContactosTest also uses to clear a history; the conversation is then opened afresh.
		ActivityController<Chat> vacia = abrirChat();
		post("Mensajes", "enviarEscribiendo", "sesion=" + bobSesion + "&destino=" + ana);
		esperar(() -> AppDriver.describe(vacia.get()).contains("Escribiendo"));
		// With the history cleared, no attachment row comes back and the notice view shows.
		assertTrue(!visible(vacia.get(), R.id.chatIconoAdjunto) && visible(vacia.get(), R.id.chatAviso));
		esperar(() -> !AppDriver.describe(vacia.get()).contains("Escribiendo"));
		vacia.pause().stop().destroy();
	}

	@Test
	public void typingReachesBobOnceEverySixSecondsAndEmoticonsGoFromThePanel() throws Exception
	{
		// The server stores this message directly, before the chat opens, so the emoticon must
		// already be known when the row is drawn.
		server.sendMessage(bob, ana, "Hola \uD83D\uDE00");
		Chat chat = abrirChat().get();
		// Waits until the row is in the adapter; the check below then counts spans only in its
		// first ten characters.
		esperar(() -> fila(chat, "Hola") != null);
		// the emoticons were loaded when the app started: the received one shows as its image
		assertEquals(1, texto(fila(chat, "Hola")).getSpans(0, 10, ImageSpan.class).length);

		EditText escrito = chat.getBinding().messageInput;
		escrito.setText("Y");
		// The first keystroke sends a typing notice, and waiting until bob's side has it also
		// takes it off his queue.
		esperar(() -> nuevos().contains("__escribiendo"));
		escrito.append("a");
		AppDriver.idle();
		// A second keystroke straight after sends no new notice, so bob's queue stays free of it.
		assertFalse(nuevos().contains("__escribiendo"));

		// panel: two emoticons, the last one deleted, then text
		escrito.setText("");
		// The input was emptied just before, so the panel's emoticons start the text.
		chat.findViewById(R.id.chatBotonEmoticonos).performClick();
		assertTrue(visible(chat, R.id.chatPanelEmoticonos));
		GridView rejilla = (GridView) chat.findViewById(R.id.chatGridEmoticonos);
		rejilla.performItemClick(null, 0, 0);
		// Grid positions 0 and 2 add two emoticons, one span each within the first two characters.
		rejilla.performItemClick(null, 2, 2);
		assertEquals(2, escrito.getText().getSpans(0, 2, ImageSpan.class).length);
		// Deletes only the last emoticon, leaving the one from position 0.
		chat.findViewById(R.id.chatBotonBorrar).performClick();
		escrito.append(" hasta luego");
		chat.findViewById(R.id.chatBotonEnviar).performClick();
		// bob gets the position 0 emoticon as the same character pair the server sent earlier in
		// this test, followed by the typed text.
		esperar(() -> nuevos().contains("\uD83D\uDE00 hasta luego"));

		// an emoticon tapped over text selected up to its end takes that text's place
		escrito.setText("Hasta mañana");
		// Selects characters 6 to 12 of the 12-character text, which is the whole word after the
		// space.
		escrito.setSelection(6, 12);
		rejilla.performItemClick(null, 0, 0);
		chat.findViewById(R.id.chatBotonEnviar).performClick();
		// The quote after the emoticon shows that the message ends there in bob's JSON: the text
		// before the selection plus the emoticon, with the selected word gone.
		esperar(() -> nuevos().contains("Hasta \uD83D\uDE00\""));
	}

	@Test
	public void searchMarksMatchesAndReceivedAttachmentsOpenFromTheirRows() throws Exception
	{
		// A company with a sector and coordinates, whose id the company and offer messages carry.
		int empresa = server.addCompany("Casa Pepe", server.addSector("Restaurantes"), 42.24, -8.72);
		// The position, company and offer messages carry no file; their ubicacion holds the
		// coordinates or the id.
		enviar(2, "Estoy aquí", "42.2,-8.7", null);
		enviar(11, "Casa Pepe", "" + empresa, null);
		enviar(12, "Menú del día", "" + server.addOffer(empresa, "Menú del día", 12.5), null);
		File video = File.createTempFile("video", ".mp4");
		// A few bytes are written to the video file, and the test later compares the downloaded
		// copy with them.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		enviar(3, "Mira el vídeo", "", video);
		ActivityController<Chat> controller = abrirChat();
		Chat chat = controller.get();
		esperar(() -> fila(chat, "Mira el vídeo") != null);

		// search: one letter looks for nothing; "de" is in two messages, marked in their rows
		SearchView buscar = (SearchView) chat.findViewById(R.id.chatBuscar);
		buscar.setIconified(false);
		// A one-letter query leaves the results line hidden.
		buscar.setQuery("d", false);
		assertFalse(visible(chat, R.id.chatResultadosBusqueda));
		buscar.setQuery("de", false);
		// de occurs in two messages: Menú del día and Mira el vídeo.
		assertEquals("2 mensajes encontrados", chat.getBinding().searchResults.getText().toString());
		// That row gets a single mark, on the de of del.
		assertEquals(1, texto(fila(chat, "Menú del día")).getSpans(0, 20, BackgroundColorSpan.class).length);
		buscar.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
		assertTrue(visible(chat, R.id.chatTitulo) && !visible(chat, R.id.chatResultadosBusqueda));
		// Closing the search takes the marks off again.
		assertEquals(0, texto(fila(chat, "Menú del día")).getSpans(0, 20, BackgroundColorSpan.class).length);

		fila(chat, "Estoy aquí").findViewById(R.id.chatIconoAdjunto).performClick();
		Intent[] mapa = new Intent[1];
		// Started intents are taken one at a time until a VIEW one shows, so any other start
		// before it is passed over.
		AppDriver.until(() -> (mapa[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(mapa[0].getAction()));
		// The coordinates appear both as the place and as the query of the geo URI.
		assertEquals("geo:42.2,-8.7?q=42.2,-8.7", mapa[0].getDataString());
		fila(chat, "Casa Pepe").findViewById(R.id.chatIconoAdjunto).performClick();
		assertEquals("Casa Pepe", ((TextView) AppDriver.opened(UbicacionActivity.class).get().findViewById(R.id.ubicacionNombre)).getText().toString());
		fila(chat, "Menú del día").findViewById(R.id.chatIconoAdjunto).performClick();
		// An offer row opens the same screen, listing the offer with its company beneath it.
		assertTrue(AppDriver.describe(AppDriver.opened(UbicacionActivity.class).get()).contains("Menú del día\n  Casa Pepe"));
		// the video is downloaded, then played
		fila(chat, "Mira el vídeo").findViewById(R.id.chatIconoAdjunto).performClick();
		AppDriver.opened(ReproductorVideo.class);
		// The file the player got has the same content as the sent file, so it is a downloaded
		// copy.
		assertEquals(Files.readString(video.toPath()), Files.readString(new File(ReproductorVideo.uri).toPath()));
		controller.pause().stop().destroy();
	}

	@Test
	public void questionsArrivingWhileOpenAreAnsweredFromTheRequestButton() throws Exception
	{
		// Opened before the questions are sent, so both arrive through the open screen's sync.
		ActivityController<Chat> controller = abrirChat();
		Chat chat = controller.get();
		enviar(20, "¿Vienes el lunes?", "", null);
		enviar(20, "¿Y el martes?", "", null);
		// Both questions wait in pendingItems while the request button shows.
		esperar(() -> visible(chat, R.id.chatBotonSolicitud) && chat.pendingItems.size() == 2);
		for (String respuesta : new String[] { "Sí voy", "No puedo" })
		{
			// With questions pending, the binding's sendButton opens the answer screen.
			chat.getBinding().sendButton.performClick();
			ResponderMensaje pantalla = AppDriver.opened(ResponderMensaje.class).get();
			((EditText) pantalla.findViewById(R.id.textoRespuesta)).setText(respuesta);
			pantalla.findViewById(R.id.botonEnviarRespuesta).performClick();
			// Waits for the answer screen to close before giving the next answer.
			AppDriver.until(pantalla::isFinishing);
		}
		// Once both questions are answered, the request button is hidden.
		assertFalse(visible(chat, R.id.chatBotonSolicitud));
		String respuestas = nuevos();
		assertTrue(respuestas, respuestas.contains("Sí voy") && respuestas.contains("No puedo"));
		controller.pause().stop().destroy();
	}

	@Test
	public void receivedImageQuestionOpensFullScreenAndKeepsItsOptionsAfterItsDownload() throws Exception
	{
		File foto = File.createTempFile("foto", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", foto);
		// For this kind, ubicacion is JSON holding the image's server path and, under responder,
		// the options as a JSON string.
		enviar(21, "¿Cuál?", new JSONObject().put("ubicacion", "/bob/foto.png").put("responder", "{\"opciones\":[\"Esta\",\"Otra\"]}").toString(), foto);
		// tapped while still on the server, then once more from the phone's store after a reload
		for (int i = 0; i < 2; i++)
		{
			ActivityController<Chat> controller = abrirChat();
			esperar(() -> visible(controller.get(), R.id.chatIconoAdjunto));
			controller.get().findViewById(R.id.chatIconoAdjunto).performClick();
			AppDriver.opened(ImagenFullscreen.class);
			// On each pass the full-screen view gets a local file: downloaded on the first pass,
			// read from the store on the second.
			assertTrue(new File(ImagenFullscreen.uri).isFile());
			// Only after the reload, the answer screen must still offer the options the question
			// came with.
			if (i == 1)
			{
				controller.get().getBinding().sendButton.performClick();
				assertTrue(AppDriver.describe(AppDriver.opened(ResponderMensaje.class).get()).contains("Otra"));
			}
			controller.pause().stop().destroy();
		}
	}

	private JSONObject post(String c, String a, String form) throws Exception
	{
		// c and a select the controller and the action, and the form goes as the request body.
		HttpURLConnection http = (HttpURLConnection) new URL(base + "/?c=" + c + "&a=" + a).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8"))
		{
			// \A matches only at the start of the input, so next() returns the whole body.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}
}
