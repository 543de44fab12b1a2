package com.QuariMex.tokappschool;

import android.app.Activity;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The app's start (README): starts the server's stand-in, points the app's settings at it, starts
 * the app from its manifest and prints the screen it rests on. Run with -Dtest=AppStart; a user
 * can be seeded with -Dstart.user=nick:password:phone:email.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void run() throws Exception
	{
		AppDriver.newProcess();
		StubServer server = AppDriver.server();
		String url = Services.preferences().getUrlBaseServicios();
		try
		{
			String user = System.getProperty("start.user", "");
			if (!user.isEmpty())
			{
				String[] u = user.split(":", 4);
				server.addUser(u[0], u[1], u[2], u[3]);
			}
			Activity screen = AppDriver.start();
			System.out.println("\n== server stand-in: " + url + "\n== screen: " + AppDriver.describe(screen) + "\n");
		}
		finally
		{
			server.stop();
		}
	}
}
