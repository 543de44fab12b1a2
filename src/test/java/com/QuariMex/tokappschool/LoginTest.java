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
import com.QuariMex.pulpiandroid.CambiarPwd;
import com.QuariMex.pulpiandroid.CondicionesLegales;
import com.QuariMex.pulpiandroid.ContactosActivity;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.pulpiandroid.MainActivity;
import com.QuariMex.pulpiandroid.ValidarEmail;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 1 and 2: from the welcome screen, a seeded user logs in on the login screen and accepts the legal terms, or recovers a forgotten password by phone. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private static final String PHONE = "+34600111222";
	private StubServer server;
	private int id;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		id = server.addUser("pepe", "secreto", PHONE, "pepe@example.com");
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

	private Activity loginScreen(String user) throws Exception
	{
		Activity welcome = AppDriver.start();
		welcome.findViewById(R.id.botonIniciarSesion).performClick();
		Activity login = AppDriver.follow(welcome);
		assertEquals(LoginActivity.class, login.getClass());
		((TextView) login.findViewById(R.id.usuario)).setText(user);
		return login;
	}

	private Activity login(String nick, String password) throws Exception
	{
		Activity login = loginScreen(nick);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.botonEnviarLogin).performClick();
		return login;
	}

	@Test
	public void rightPasswordOpensTheMainScreen() throws Exception
	{
		login("pepe", "secreto");
		((AlertDialog) waitForAnswer()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, Services.registro().getPerfil().id);
		AppDriver.until(() -> server.getPushTokens(id).contains(FirebaseInstanceId.getInstance().getToken()));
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
		login("ana", "clave");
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
		Activity login = login("pepe", "otra");
		assertTrue(waitForAnswer() instanceof android.app.AlertDialog);
		assertEquals(0, Services.registro().getPerfil().id);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void forgottenPasswordIsRecoveredByPhone() throws Exception
	{
		Activity login = loginScreen(PHONE);
		login.findViewById(R.id.olvidadoPwd).performClick();
		VerificarTelefonoFirebase code = (VerificarTelefonoFirebase) AppDriver.follow(login);
		AppDriver.until(() -> code.expectedCode != null);
		((TextView) code.findViewById(R.id.otp_view)).setText(server.getSms(PHONE).get(0));
		code.findViewById(R.id.buttonContinuar).performClick();
		Intent[] next = new Intent[1];
		AppDriver.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(CambiarPwd.class.getName(), next[0].getComponent().getClassName());
		Activity cambiar = Robolectric.buildActivity(CambiarPwd.class, next[0]).setup().get();
		((TextView) cambiar.findViewById(R.id.textoNuevaPwd)).setText("nueva");
		((TextView) cambiar.findViewById(R.id.textoRepetirPwd)).setText("otra");
		cambiar.findViewById(R.id.botonCambiarPwd).performClick();
		assertEquals(cambiar.getString(R.string.textoCuentaPwdNoCoinciden), ShadowToast.getTextOfLatestToast());
		((TextView) cambiar.findViewById(R.id.textoRepetirPwd)).setText("nueva");
		cambiar.findViewById(R.id.botonCambiarPwd).performClick();
		AppDriver.until(cambiar::isFinishing);
		assertTrue(AppDriver.login("pepe", "secreto") instanceof Exception);
		assertEquals(id, AppDriver.login("pepe", "nueva"));
	}
}
