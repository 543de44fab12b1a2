/*
 * Tests the phone validation flow from the welcome screen against a stub server that records each
 * SMS it would send. Each test gets a fresh process and server holding one known user. codeScreen
 * drives the welcome screen until the code screen knows its expected code, and type enters a code
 * and submits it. One test takes an unknown number to registration, including a refused nick; the
 * other enters a wrong code, resends, and reaches login of the known user.
 */
package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 2: from the welcome screen a phone is validated with the code the server sends by SMS; a new user registers. */
@RunWith(RobolectricTestRunner.class)
public class ValidarTelefonoTest
{
	/**
	 * The first phone belongs to the user created in start; the second belongs to nobody, so
	 * validating it leads to registration.
	 */
	private static final String PEPE = "+34600111222", NUEVO = "+34699888777";
	private StubServer server;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		server.addUser("pepe", "secreto", PEPE, "pepe@example.com");
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/**
	 * Polls for the next started Intent and asserts it targets the given class; until asks once
	 * per try, so each Intent is taken off the queue as it is checked.
	 */
	private static Intent started(Class<? extends Activity> screen) throws Exception
	{
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the Intent it took.
		AppDriver.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private String lastSms(String phone)
	{
		List<String> all = server.getSms(phone);
		// Newest SMS sent to that phone; throws if none was sent, since index -1 is out of range.
		return all.get(all.size() - 1);
	}

	/** Welcome screen, phone typed, "Validar teléfono": the code screen, once the server sent the SMS. */
	private ActivityController<VerificarTelefonoFirebase> codeScreen(String phone) throws Exception
	{
		Activity welcome = AppDriver.start();
		((EditText) welcome.findViewById(R.id.textoTelefono)).setText(phone);
		welcome.findViewById(R.id.botonValidarTelefono).performClick();
		// The welcome screen only records the start, so the code screen is built here from the
		// Intent it sent.
		ActivityController<VerificarTelefonoFirebase> screen = Robolectric.buildActivity(VerificarTelefonoFirebase.class, started(VerificarTelefonoFirebase.class)).setup();
		// Exactly one SMS is required here, so after a resend the count must reach two.
		AppDriver.until(() -> server.getSms(phone).size() == 1 && screen.get().expectedCode != null);
		return screen;
	}

	private static void type(VerificarTelefonoFirebase screen, String code)
	{
		((EditText) screen.findViewById(R.id.otp_view)).setText(code);
		assertTrue(screen.findViewById(R.id.buttonContinuar).isEnabled());
		screen.findViewById(R.id.buttonContinuar).performClick();
	}

	@Test
	public void unknownPhoneRegistersANewUser() throws Exception
	{
		// The SMS text itself is the code.
		type(codeScreen(NUEVO).get(), lastSms(NUEVO));
		Activity form = Robolectric.buildActivity(RegistrarNuevoUsuarioActivity.class, started(RegistrarNuevoUsuarioActivity.class)).setup().get();
		assertEquals(NUEVO, form.getIntent().getStringExtra("telefono"));
		// A user with that nick plus the app's suffix already exists, so registering as "tomado"
		// must be refused.
		server.addUser("tomado" + Services.registro().getSufijoNick(), "otra", null, null);
		((EditText) form.findViewById(R.id.textoNick)).setText("tomado");
		((EditText) form.findViewById(R.id.textoNombre)).setText("Nuevo Usuario");
		((EditText) form.findViewById(R.id.textoPassword)).setText("clave");
		form.findViewById(R.id.botonRegistrar).performClick();
		AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(form.getString(R.string.errorNickOcupado), ShadowToast.getTextOfLatestToast());
		// After the refusal no screen may have been started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		((EditText) form.findViewById(R.id.textoNick)).setText("nuevo");
		form.findViewById(R.id.botonRegistrar).performClick();
		started(MainActivity.class);
		// The stored nick is the typed one followed by a suffix starting with a dot.
		assertTrue(Services.registro().getPerfil().nick.startsWith("nuevo."));
		// The profile saved on the device must be the user the server now finds by that phone.
		assertEquals(Services.registro().getPerfil().id, WebServiceServices.Web().ObtenerUsuarioPorTelefonoMail(NUEVO).id);
	}

	@Test
	public void knownPhoneWrongCodeStaysResendThenLoginOfItsUser() throws Exception
	{
		ActivityController<VerificarTelefonoFirebase> screen = codeScreen(PEPE);
		// Picks whichever of two fixed codes differs from the real one, so the entered code is
		// always wrong.
		type(screen.get(), lastSms(PEPE).equals("0000") ? "1111" : "0000");
		assertEquals(screen.get().getString(R.string.codigoNoValido), String.valueOf(((EditText) screen.get().findViewById(R.id.otp_view)).getError()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		VerificarTelefonoFirebase first = screen.get();
		first.findViewById(R.id.tvReenviar).performClick();
		// Resending replaces the activity inside the controller, so wait for a new instance whose
		// expected code equals the second SMS.
		AppDriver.until(() -> screen.get() != first && server.getSms(PEPE).size() == 2 && lastSms(PEPE).equals(screen.get().expectedCode));
		// On the new screen the resend link is hidden.
		assertEquals(View.GONE, screen.get().findViewById(R.id.tvReenviar).getVisibility());
		type(screen.get(), lastSms(PEPE));
		Activity found = Robolectric.buildActivity(MostrarUsuarioEncontradoActivity.class, started(MostrarUsuarioEncontradoActivity.class)).setup().get();
		assertEquals("pepe", ((TextView) found.findViewById(R.id.textoNickEncontrado)).getText().toString());
		found.findViewById(R.id.botonIniciarSesion).performClick();
		// Logging in from the found-user screen passes that nick to the login screen as the user
		// extra.
		assertEquals("pepe", started(LoginActivity.class).getStringExtra("user"));
	}
}
