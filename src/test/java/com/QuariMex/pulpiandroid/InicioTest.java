package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Job 6: the home menu of a logged-in user, opened as the screens' menu opens it: its buttons, its update check, and the rating
 * prompt of the main screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InicioTest.Tienda.class, instrumentedPackages = "com.google.android.play.core.appupdate")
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

	/** The main screen is left and opened again the given number of times; tells whether the rating prompt came meanwhile. */
	private static boolean prompted(ActivityController<? extends Activity> main, int times)
	{
		ShadowAlertDialog.reset();
		for (int i = 0; i < times; i++)
			main.pause().stop().restart().resume();
		return ShadowAlertDialog.getLatestAlertDialog() != null;
	}

	@Test
	public void ratingPromptComesAtTheSixteenthOpeningOfTheMainScreen() throws Exception
	{
		InicioActivity[] inicio = new InicioActivity[1];
		warnsLowSpace(inicio, 51200);
		inicio[0].findViewById(R.id.botonChats).performClick();
		ActivityController<? extends Activity> main = AppDriver.controller(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// the user leaves the app and comes back to it (restart() starts it again)
		assertTrue(!prompted(main, 14));
		assertTrue(prompted(main, 1));
		assertEquals(main.get().getString(R.string.tituloValorar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// "ask later": again after thirty openings; "I love it": the store's page, and never again
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(!prompted(main, 30));
		assertTrue(prompted(main, 1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("market://details?id=com.QuariMex.tokappschool", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(!prompted(main, 31));
	}

	/** Not yet a teacher: "Administrar" asks for the intranet account (a wrong one is refused), then opens the centre's page, as "Actividades" does. */
	@Test
	public void adminButtonAsksForTheIntranetAccountThenOpensTheCentrePage() throws Exception
	{
		server.addIntranetUser("Colegio Sol", "profe", "clave");
		InicioActivity[] inicio = new InicioActivity[1];
		warnsLowSpace(inicio, 51200);
		inicio[0].findViewById(R.id.botonAdministrar).performClick();
		ShadowActivity.IntentForResult pedido = shadowOf(inicio[0]).getNextStartedActivityForResult();
		SoyProfesor profesor = (SoyProfesor) AppDriver.open(pedido.intent);
		profesor.centro.setText("Colegio Sol");
		profesor.usuario.setText("profe");
		profesor.clave.setText("otra");
		ArrayList<View> aceptar = new ArrayList<>();
		profesor.getWindow().getDecorView().findViewsWithText(aceptar, profesor.getString(R.string.aceptar), View.FIND_VIEWS_WITH_TEXT);
		aceptar.get(0).performClick();
		AppDriver.until(() -> profesor.getString(R.string.errorCredencialesIntranet).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!profesor.isFinishing());
		profesor.clave.setText("clave");
		aceptar.get(0).performClick();
		AppDriver.until(profesor::isFinishing);
		shadowOf(inicio[0]).receiveResult(pedido.intent, shadowOf(profesor).getResultCode(), null);

		String pagina = Services.preferences().getUrlBaseServicios() + "/centros/Colegio Sol";
		assertEquals(pagina, helpPage().getStringExtra("url"));
		assertEquals("Colegio Sol", ((Button) inicio[0].findViewById(R.id.botonAdministrar)).getText().toString());
		inicio[0].findViewById(R.id.botonActivities).performClick();
		assertEquals(pagina, helpPage().getStringExtra("url"));
	}

	/** The Timer threads running: the home menu's 4 s refresh runs on one. */
	private static long timers()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** The home menu refreshes itself only while it shows: left, its refresh ends; back, it runs again. */
	@Test
	public void homeMenuRefreshesOnlyWhileItShows() throws Exception
	{
		ActivityController<InicioActivity> inicio = Robolectric.buildActivity(InicioActivity.class).setup();
		long shown = timers();
		inicio.pause().stop();
		AppDriver.until(() -> timers() < shown);
		inicio.restart().resume();
		AppDriver.until(() -> timers() == shown);
	}

	/** Waits for the help page the home menu opens. */
	private static Intent helpPage() throws Exception
	{
		Intent[] abierta = new Intent[1];
		AppDriver.until(() -> (abierta[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& abierta[0].getComponent().getClassName().equals(Ayuda.class.getName()));
		return abierta[0];
	}

	/**
	 * The store is a host this machine lacks: its update service is the update SDK's own fake manager, which the SDK's factory
	 * hands the app here.
	 */
	@Implements(AppUpdateManagerFactory.class)
	public static class Tienda
	{
		static FakeAppUpdateManager tienda;

		@Implementation
		protected static AppUpdateManager create(Context context)
		{
			return tienda;
		}
	}

	/** Opens the home menu after logging in on a server that publishes the given versions; tells whether it shows the update link. */
	private boolean showsNewVersion(String minima, String actual) throws Exception
	{
		server.publishVersion(minima, actual);
		assertTrue(AppDriver.login("pepe", "secreto") instanceof Integer);
		InicioActivity[] inicio = new InicioActivity[1];
		warnsLowSpace(inicio, 51200);
		shadowOf(Looper.getMainLooper()).idle();
		return inicio[0].findViewById(R.id.nuevaVersion).getVisibility() == View.VISIBLE;
	}

	/** A newer version on the server: the home menu offers the store's update (flexible; immediate for a version no longer served). */
	@Test
	public void newerVersionOnTheServerOpensTheStoresUpdate() throws Exception
	{
		Tienda.tienda = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
		Tienda.tienda.setUpdateAvailable(442);
		assertTrue(!showsNewVersion("", "4.2.6"));
		assertTrue(!Tienda.tienda.isConfirmationDialogVisible());
		assertTrue(showsNewVersion("", "4.3.0"));
		assertTrue(Tienda.tienda.isConfirmationDialogVisible() && !Tienda.tienda.isImmediateFlowVisible());
		Tienda.tienda = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
		Tienda.tienda.setUpdateAvailable(442);
		showsNewVersion("4.3.0", "4.3.0");
		assertTrue(Tienda.tienda.isImmediateFlowVisible());
	}
}
