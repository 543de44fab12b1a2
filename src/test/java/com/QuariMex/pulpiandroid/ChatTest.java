package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.QuariMex.ImagenFullscreen;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.WebService.Core.Client;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

// Two users: ana uses the app (logged in on its login screen, chat opened from the contact list);
// bob writes from another device, through the server's API.
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	private StubServer server;
	private String base, bobSesion;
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
		String anaSesion = post("Usuarios", "login", "usuario=ana&pwd=" + Services.Utilidades().md5("secreto")).getJSONObject("login").getString("sesion");
		post("Contactos", "BuscarContacto", "sesion=" + anaSesion + "&username=bob");
		bobSesion = post("Usuarios", "login", "usuario=bob&pwd=" + Services.Utilidades().md5("clave")).getJSONObject("login").getString("sesion");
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
		ActivityController<Chat> controller = ContactosTest.opened(Chat.class);
		esperar(() -> controller.get().getBinding().loadingView.getVisibility() != View.VISIBLE);
		return controller;
	}

	/** Lets the app's threads and its 5 s chat sync run until hecho holds (at most 100 times 200 ms). */
	private static void esperar(BooleanSupplier hecho) throws Exception
	{
		for (int i = 0; !hecho.getAsBoolean(); i++)
		{
			assertTrue(i < 100);
			AppDriver.idle();
		}
	}

	private static boolean visible(Chat chat, int id)
	{
		View vista = chat.findViewById(id);
		return vista != null && vista.getVisibility() == View.VISIBLE;
	}

	@Test
	public void sentTextReachesBobAndGetsTheDeliveredTick() throws Exception
	{
		ActivityController<Chat> controller = abrirChat();
		Chat chat = controller.get();
		assertTrue(AppDriver.describe(chat).contains("Aún no hay mensajes"));
		chat.getBinding().messageInput.setText("Hola Bob");
		chat.findViewById(R.id.chatBotonEnviar).performClick();
		AppDriver.idle();
		String pantalla = AppDriver.describe(chat);
		assertTrue(pantalla, pantalla.contains("Hola Bob") && pantalla.contains("Ahora") && !pantalla.contains("Aún no hay mensajes"));

		String recibidos = "";
		for (int i = 0; i < 50 && !recibidos.contains("Hola Bob"); i++)
		{
			AppDriver.idle();
			recibidos = post("Mensajes", "getNuevosMensajesChat", "sesion=" + bobSesion + "&idContacto=0&idGrupo=0&adelante=0").toString();
		}
		assertTrue("server got: " + recibidos, recibidos.contains("Hola Bob"));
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
		HashMap<String, String> form = new HashMap<>(Map.of("sesion", bobSesion, "destinos", "" + ana, "grupo", "0", "mensaje", "Mira",
				"tipo_adjunto", "1", "ubicacion", foto.getPath()));
		new Client(base + "/?c=Mensajes&a=enviarMensaje", form, null, foto.getPath(), "uploadedfile").Enviar();
		esperar(() -> visible(controller.get(), R.id.chatIconoAdjunto));
		assertTrue(!visible(controller.get(), R.id.chatAviso));
		controller.pause().stop().destroy();

		// opened again, the photo comes from the phone's store: its thumbnail opens it full screen
		ActivityController<Chat> otra = abrirChat();
		esperar(() -> visible(otra.get(), R.id.chatIconoAdjunto));
		otra.get().findViewById(R.id.chatIconoAdjunto).performClick();
		ImagenFullscreen imagen = ContactosTest.opened(ImagenFullscreen.class).get();
		assertTrue(((ImageView) imagen.findViewById(R.id.imagenFullscreen)).getDrawable() != null);
		otra.pause().stop().destroy();

		// history cleared from the contact list (context menu): still empty after the next sync,
		// which brings bob's "is typing" row, gone a few seconds later
		main.onContextItemSelected(new MenuBuilder(main).add(0, bob, 5, "x"));
		ActivityController<Chat> vacia = abrirChat();
		post("Mensajes", "enviarEscribiendo", "sesion=" + bobSesion + "&destino=" + ana);
		esperar(() -> AppDriver.describe(vacia.get()).contains("Escribiendo"));
		assertTrue(!visible(vacia.get(), R.id.chatIconoAdjunto) && visible(vacia.get(), R.id.chatAviso));
		esperar(() -> !AppDriver.describe(vacia.get()).contains("Escribiendo"));
		vacia.pause().stop().destroy();
	}

	private JSONObject post(String c, String a, String form) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(base + "/?c=" + c + "&a=" + a).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(http.getInputStream(), "UTF-8"))
		{
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}
}
