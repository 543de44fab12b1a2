package com.QuariMex.tokappschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.CondicionesLegales;
import com.QuariMex.pulpiandroid.ContactosActivity;
import com.QuariMex.pulpiandroid.LoginActivity;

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

	private Activity loginScreen(String password) throws Exception
	{
		Activity welcome = AppDriver.start();
		welcome.findViewById(R.id.botonIniciarSesion).performClick();
		Activity login = AppDriver.follow(welcome);
		assertEquals(LoginActivity.class, login.getClass());
		((TextView) login.findViewById(R.id.usuario)).setText("pepe");
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.botonEnviarLogin).performClick();
		return login;
	}

	@Test
	public void rightPasswordOpensTheMainScreen() throws Exception
	{
		loginScreen("secreto");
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

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() throws Exception
	{
		Activity login = loginScreen("otra");
		assertTrue(waitForAnswer() instanceof android.app.AlertDialog);
		assertEquals(0, Services.registro().getPerfil().id);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}
}
