/*
 * Checks that a new process starts the app on the Bienvenido welcome screen.
 */
package com.QuariMex.tokappschool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.QuariMex.pulpiandroid.Bienvenido;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void freshInstallRestsOnWelcomeScreen() throws Exception
	{
		AppDriver.newProcess();
		Activity screen = AppDriver.start();
		assertEquals(Bienvenido.class, screen.getClass());
	}
}
