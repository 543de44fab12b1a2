package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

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

import stubserver.StubServer;

/** Job 6: a logged-in user deletes the account from the account screen, confirming with the password. */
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
}
