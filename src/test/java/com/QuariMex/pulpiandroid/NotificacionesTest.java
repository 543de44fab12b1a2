/*
 * Robolectric tests drive the notification settings screen against a stub server, reaching it the
 * way a user does, through the settings menu's button. Before each test the app gets a fresh
 * process, the server gets user pepe, and pepe is logged in; the server is stopped after each
 * test. Each test flips a switch or a channel and checks where the change lands: the stored
 * profile, the server's push tokens for pepe, or whether the problems warning is shown.
 */
package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.tokappschool.R;
import com.QuariMex.tokappschool.AppDriver;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Job 6, notification settings: opened from the settings menu, a switched setting is kept in the profile. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest
{
	private StubServer server;
	/**
	 * Server id of pepe, used to read the push tokens the server holds for him.
	 */
	private int id;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		id = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		// Login comes last because it needs the account the server has just added.
		AppDriver.login("pepe", "secreto");
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** Opens the settings menu as the home menu does and taps "Notificaciones". */
	private ActivityController<Notificaciones> openFromSettings()
	{
		Ajustes ajustes = Robolectric.buildActivity(Ajustes.class).setup().get();
		// Assumes the content view's first child is a LinearLayout made only of Buttons; any other
		// child makes the cast in the loop fail.
		LinearLayout botones = (LinearLayout) ((ViewGroup) ajustes.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < botones.getChildCount(); i++)
			if (((Button) botones.getChildAt(i)).getText().toString().equals(ajustes.getString(R.string.ajustesNotificaciones)))
				botones.getChildAt(i).performClick();
		Intent next = shadowOf(ajustes).getNextStartedActivity();
		assertEquals(Notificaciones.class.getName(), next.getComponent().getClassName());
		// Built from the started intent, so the screen gets whatever extras Ajustes put in it.
		return Robolectric.buildActivity(Notificaciones.class, next).setup();
	}

	@Test
	public void switchingPreviewOffIsKeptInTheProfile() throws Exception
	{
		ActivityController<Notificaciones> controller = openFromSettings();
		Notificaciones screen = controller.get();
		// The preview switch must start on, so the click below turns it off.
		assertTrue(screen.views.previewSwitch.isChecked());
		screen.findViewById(R.id.notificacionesVistaPrevia).performClick();
		// Runs the main looper's pending tasks, so work the click posted has happened before the
		// switch is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.views.previewSwitch.isChecked());
		// Pausing and stopping the screen is what should persist the setting; the stored profile
		// is then polled.
		controller.pause().stop();
		boolean guardado = false;
		// At most 50 rounds of 100 ms, about 5 seconds, ending early once the profile's preview
		// flag reads false.
		for (int i = 0; i < 50 && !guardado; i++)
		{
			Thread.sleep(100);
			guardado = !LocalStorageServices.DatabaseService().getPerfil().vistaPreviaMensaje;
		}
		assertTrue("preview setting not stored", guardado);
	}

	/** Notifications switched off more than a day after the push token was registered: the server drops the token. */
	@Test
	public void notificationsOffAfterTheTokenExpiredUnregisterIt() throws Exception
	{
		String token = FirebaseInstanceId.getInstance().getToken();
		// Waits until the token from login is registered on the server, so its later removal means
		// something.
		AppDriver.until(() -> server.getPushTokens(id).contains(token));
		ActivityController<Notificaciones> controller = openFromSettings();
		AppDriver.idle();
		// the registration's day passes
		Services.registro().getPerfil().push_caduca = (int) (System.currentTimeMillis() / 1000) - 1;
		controller.get().findViewById(R.id.notificacionesAjuste).performClick();
		// The click must turn notifications off.
		assertFalse(controller.get().views.notificationSwitch.isChecked());
		controller.pause().stop();
		// Passes only once the server has dropped this token for pepe.
		AppDriver.until(() -> !server.getPushTokens(id).contains(token));
	}

	@Test
	public void silentChannelShowsTheWarningUnlessTurnedOff() throws Exception
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A low-importance channel with this id stands for a silenced app channel, the case that
		// should bring up the warning.
		manager.createNotificationChannel(new NotificationChannel("Canal TokApp", "TokApp", NotificationManager.IMPORTANCE_LOW));
		assertEquals(View.VISIBLE, openFromSettings().get().views.problemsLayout.getVisibility());
		// Sets the flag that hides the warning; the second opening below must then leave the
		// layout GONE.
		Services.preferences().getEditor(Services.preferences().getPreferencesName()).putBoolean("skipavisoproblemasnotif", true).apply();
		assertEquals(View.GONE, openFromSettings().get().views.problemsLayout.getVisibility());
	}
}
