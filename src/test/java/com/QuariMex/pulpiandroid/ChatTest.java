package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

// A logged-in user opens a contact's conversation as the contact list does, types and sends a text.
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
	private String base;

	@Test
	public void sentTextReachesServerAndShowsInList() throws Exception
	{
		AppDriver.newProcess();
		StubServer server = AppDriver.server();
		base = Services.preferences().getUrlBaseServicios();
		int ana = server.addUser("ana", "secreto", "+34611111111", "ana@example.com");
		int bob = server.addUser("bob", "clave", "+34622222222", "bob@example.com");
		assertTrue("login", AppDriver.login("ana", "secreto") instanceof Integer);

		ContactoModel contacto = new ContactoModel();
		contacto.id = bob;
		contacto.nombre = "bob";
		Chat.contacto = contacto;
		ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, new Intent()).setup();
		Chat chat = controller.get();
		for (int i = 0; i < 50 && chat.getBinding().loadingView.getVisibility() == View.VISIBLE; i++)
			AppDriver.idle();

		chat.getBinding().messageInput.setText("Hola Bob");
		chat.findViewById(R.id.chatBotonEnviar).performClick();

		String sesion = post("Usuarios", "login", "usuario=bob&pwd=" + Services.Utilidades().md5("clave")).getJSONObject("login").getString("sesion");
		String recibidos = "";
		for (int i = 0; i < 50 && !recibidos.contains("Hola Bob"); i++)
		{
			AppDriver.idle();
			recibidos = post("Mensajes", "getNuevosMensajesChat", "sesion=" + sesion + "&idContacto=" + ana + "&idGrupo=0&adelante=0").toString();
		}
		assertTrue("server got: " + recibidos, recibidos.contains("Hola Bob"));
		AppDriver.idle();
		String pantalla = AppDriver.describe(chat);
		assertTrue(pantalla, pantalla.contains("Hola Bob") && pantalla.contains("Ahora"));
		controller.pause().stop().destroy();
		server.stop();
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
