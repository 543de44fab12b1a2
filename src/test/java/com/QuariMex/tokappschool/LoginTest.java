package com.QuariMex.tokappschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.CondicionesLegales;
import com.QuariMex.pulpiandroid.ContactosActivity;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.pulpiandroid.MainActivity;
import com.QuariMex.pulpiandroid.ValidarEmail;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Job 1: from the welcome screen, a seeded user logs in on the login screen and accepts the legal terms. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private StubServer server;
	private int id;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		id = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** Waits for the login's answer: the first dialog other than the progress one. */
	private static Dialog waitForAnswer() throws Exception
	{
		Supplier<Dialog> latest = ShadowDialog::getLatestDialog;
		AppDriver.until(() -> latest.get() != null && !(latest.get() instanceof ProgressDialog) && latest.get().isShowing());
		return latest.get();
	}

	private Activity loginScreen(String nick, String password) throws Exception
	{
		Activity welcome = AppDriver.start();
		welcome.findViewById(R.id.botonIniciarSesion).performClick();
		Activity login = AppDriver.follow(welcome);
		assertEquals(LoginActivity.class, login.getClass());
		((TextView) login.findViewById(R.id.usuario)).setText(nick);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.botonEnviarLogin).performClick();
		return login;
	}

	@Test
	public void rightPasswordOpensTheMainScreen() throws Exception
	{
		loginScreen("pepe", "secreto");
		((AlertDialog) waitForAnswer()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, Services.registro().getPerfil().id);
		Intent next, terms = null;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& !next.getComponent().getClassName().equals(ContactosActivity.class.getName()))
			if (next.getComponent().getClassName().equals(CondicionesLegales.class.getName()))
				terms = next;
		assertEquals("login", next.getStringExtra("FROM"));

		// the legal terms the server serves open with the login; accepting records it on the server
		Activity condiciones = Robolectric.buildActivity(CondicionesLegales.class, terms).setup().get();
		assertTrue(AppDriver.describe(condiciones), AppDriver.describe(condiciones).contains("Condiciones de uso: los mensajes"));
		condiciones.findViewById(R.id.botonAceptarCondiciones).performClick();
		AppDriver.until(() -> server.getCondicionesAceptadas(id) == 1);
	}

	/** A user with neither phone nor e-mail validates an address no other user has; then it logs in. */
	@Test
	public void userWithoutContactDataValidatesAFreeEmail() throws Exception
	{
		int ana = server.addUser("ana", "clave", null, null);
		loginScreen("ana", "clave");
		Intent[] next = new Intent[1];
		AppDriver.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Activity screen = Robolectric.buildActivity(ValidarEmail.class, next[0]).setup().get();
		EditText mail = screen.findViewById(R.id.textoEmail);
		mail.setText("pepe@example.com");
		screen.findViewById(R.id.botonEnviarEmail).performClick();
		AppDriver.until(() -> mail.getError() != null);
		assertEquals(screen.getString(R.string.errorEmailOcupado), mail.getError().toString());
		assertEquals(0, server.getMails("pepe@example.com").size());
		mail.setText("ana@example.com");
		screen.findViewById(R.id.botonEnviarEmail).performClick();
		AppDriver.until(() -> server.getMails("ana@example.com").size() == 1 && screen.findViewById(R.id.textoClave).isShown());
		String sent = server.getMails("ana@example.com").get(0);
		((EditText) screen.findViewById(R.id.textoClave)).setText(sent.substring(sent.lastIndexOf(' ') + 1));
		screen.findViewById(R.id.botonValidarEmail).performClick();
		AppDriver.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(ana, AppDriver.login("ana@example.com", "clave"));
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() throws Exception
	{
		Activity login = loginScreen("pepe", "otra");
		assertTrue(waitForAnswer() instanceof android.app.AlertDialog);
		assertEquals(0, Services.registro().getPerfil().id);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}
}
