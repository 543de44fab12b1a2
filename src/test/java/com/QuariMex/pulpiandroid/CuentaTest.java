package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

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

/**
 * Job 6: a logged-in user deletes the account from the account screen, confirming with the password; the app lock set in
 * the privacy settings asks for its password when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest
{
	private StubServer server;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		assertTrue(AppDriver.login("pepe", "secreto") instanceof Integer);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private static Activity delete(Activity cuentas, String password) throws Exception
	{
		cuentas.findViewById(R.id.botonCuentasEliminar).performClick();
		Activity screen = AppDriver.follow(cuentas);
		assertEquals(EliminarCuenta.class, screen.getClass());
		((TextView) screen.findViewById(R.id.textoPwdEliminarCuenta)).setText(password);
		screen.findViewById(R.id.botonEliminarCuenta).performClick();
		return screen;
	}

	/** Lets the server's answer come back (up to tries x 100 ms, or until a screen is started). */
	private static void waitForStart(int tries) throws Exception
	{
		for (int i = 0; i < tries && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	@Test
	public void deleteAccountWithThePasswordRestartsAtWelcome() throws Exception
	{
		Activity cuentas = Robolectric.buildActivity(Cuentas.class).setup().get();

		delete(cuentas, "otra");
		waitForStart(10);
		assertTrue(Services.registro().getPerfil().id != 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		Activity screen = delete(cuentas, "secreto");
		waitForStart(100);
		assertEquals(0, Services.registro().getPerfil().id);
		assertEquals(Bienvenido.class, AppDriver.follow(screen).getClass());
	}

	private static void typePassword(Activity screen, String password)
	{
		((TextView) screen.findViewById(R.id.textoPwdAcceso)).setText(password);
		screen.findViewById(R.id.botonPwdAcceso).performClick();
	}

	@Test
	public void appLockAsksForItsPasswordWhenTheAppStartsAgain() throws Exception
	{
		// lock after a minute: the first lock asks for a new access password
		ActivityController<Privacidad> privacidad = Robolectric.buildActivity(Privacidad.class).setup();
		privacidad.get().onContextItemSelected(new MenuBuilder(privacidad.get()).add(0, 1, 1, "1"));
		Activity nueva = AppDriver.follow(privacidad.get());
		typePassword(nueva, "1234");
		Intent pedida = shadowOf(privacidad.get()).getNextStartedActivityForResult().intent;
		shadowOf(privacidad.get()).receiveResult(pedida, shadowOf(nueva).getResultCode(), null);
		privacidad.pause().stop();

		AppDriver.newProcess();
		Activity lock = AppDriver.start();
		assertEquals(PwdAcceso.class, lock.getClass());
		typePassword(lock, "4321");
		assertEquals(lock.getString(R.string.textoPwdAccesoIncorrecta), ShadowToast.getTextOfLatestToast());
		assertTrue(!lock.isFinishing());
		typePassword(lock, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertTrue(lock.isFinishing());
	}
}
