package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/** Job 6: the home menu of a logged-in user, opened as the screens' menu opens it, and the rating prompt of the main screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest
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

	/** Opens the home menu with the given free space (in 4 KB blocks) and tells whether it warned. */
	private static boolean warnsLowSpace(InicioActivity[] opened, int freeBlocks) throws Exception
	{
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, freeBlocks * 2, freeBlocks, freeBlocks);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InicioActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		opened[0] = Robolectric.buildActivity(InicioActivity.class, intent).setup().get();
		String warning = opened[0].getString(R.string.noHayMuchoEspacio);
		boolean warned = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && warning.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				warned = true;
		ShadowDialog.reset();
		return warned;
	}

	@Test
	public void menuOpensChatsAndSettingsAndWarnsUnder200MB() throws Exception
	{
		InicioActivity[] inicio = new InicioActivity[1];
		// 51200 blocks of 4096 bytes are exactly 200 MB.
		assertTrue(warnsLowSpace(inicio, 51199));
		assertTrue(!warnsLowSpace(inicio, 51200));

		inicio[0].findViewById(R.id.botonChats).performClick();
		Intent chats = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals("inicio", chats.getStringExtra("FROM"));
		assertEquals(ContactosActivity.class, AppDriver.follow(inicio[0]).getClass());

		inicio[0].findViewById(R.id.botonPerfil).performClick();
		assertEquals(Ajustes.class, AppDriver.follow(inicio[0]).getClass());
	}

	@Test
	public void ratingPromptComesAtTheSixteenthOpeningOfTheMainScreen() throws Exception
	{
		InicioActivity[] inicio = new InicioActivity[1];
		warnsLowSpace(inicio, 51200);
		inicio[0].findViewById(R.id.botonChats).performClick();
		ActivityController<? extends Activity> main = AppDriver.controller(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// the user leaves the app and comes back to it (restart() starts it again)
		for (int i = 1; i < 15; i++)
			main.pause().stop().restart().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.pause().stop().restart().resume();
		assertEquals(main.get().getString(R.string.tituloValorar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
