package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Job 6: a logged-in user's account screen (its school lookup link; deleting the account, confirmed with the password), profile
 * and privacy settings; the app lock set in the privacy settings asks for its password when the app starts again.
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
		// the link to look up one's school, once the server gives its address, opens it with the user filled in
		AppDriver.until(() -> cuentas.findViewById(R.id.botonBuscarColegio).isShown());
		cuentas.findViewById(R.id.botonBuscarColegio).performClick();
		Intent colegio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Ayuda.class.getName(), colegio.getComponent().getClassName());
		assertTrue(colegio.getStringExtra("url").contains("/colegios?usuario=" + Services.registro().getPerfil().id + "&"));

		delete(cuentas, "otra");
		waitForStart(10);
		assertTrue(Services.registro().getPerfil().id != 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		Activity screen = delete(cuentas, "secreto");
		waitForStart(100);
		assertEquals(0, Services.registro().getPerfil().id);
		assertEquals(Bienvenido.class, AppDriver.follow(screen).getClass());
	}

	/** What the server gives another device of pepe's at its login ("" when it can't be asked). */
	private String enServidor(String campo)
	{
		try
		{
			HttpURLConnection http = (HttpURLConnection) new URL(Services.preferences().getUrlBaseServicios() + "/?c=Usuarios&a=login").openConnection();
			http.setDoOutput(true);
			http.getOutputStream().write(("usuario=pepe&pwd=" + Services.Utilidades().md5("secreto")).getBytes(StandardCharsets.UTF_8));
			return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("login").getString(campo);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Opens a sub-screen of the settings menu by its button. */
	private static ActivityController<? extends Activity> ajuste(int texto) throws Exception
	{
		Activity ajustes = Robolectric.buildActivity(Ajustes.class).setup().get();
		ArrayList<View> boton = new ArrayList<>();
		ajustes.getWindow().getDecorView().findViewsWithText(boton, ajustes.getString(texto), View.FIND_VIEWS_WITH_TEXT);
		boton.get(0).performClick();
		return AppDriver.controller(shadowOf(ajustes).getNextStartedActivity());
	}

	/**
	 * The name and status typed in the profile, and the privacy switches (after restoring their defaults), reach the server; the
	 * photo picked stays in the profile.
	 */
	@Test
	public void profileAndPrivacyChangesReachTheServer() throws Exception
	{
		ActivityController<? extends Activity> perfil = ajuste(R.string.ajustesPerfil);
		Perfil.Binding campos = ((Perfil) perfil.get()).getBinding();
		campos.nameInput.setText("Pepe Pérez");
		campos.statusInput.setText("En clase");
		// the photo's menu: change it, picked from the gallery
		perfil.get().onContextItemSelected(new MenuBuilder(perfil.get()).add(0, 1, 0, "x"));
		ShadowActivity.IntentForResult galeria = shadowOf(perfil.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.getAction());
		File foto = File.createTempFile("foto", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", foto);
		shadowOf(perfil.get()).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
		perfil.pause().stop();
		AppDriver.until(() -> enServidor("nombre").equals("Pepe Pérez") && enServidor("estado").equals("En clase"));
		assertTrue(((ImageView) ajuste(R.string.ajustesPerfil).get().findViewById(R.id.fotoPerfil)).getDrawable() instanceof BitmapDrawable);

		ActivityController<? extends Activity> privacidad = ajuste(R.string.ajustesPrivacidad);
		Privacidad.Binding interruptores = ((Privacidad) privacidad.get()).getBinding();
		interruptores.publicIdSwitch.performClick();
		interruptores.discoverableSwitch.performClick();
		privacidad.get().findViewById(R.id.botonRestablecer).performClick();
		assertTrue(interruptores.publicIdSwitch.isChecked() && interruptores.discoverableSwitch.isChecked() && interruptores.saveToGallerySwitch.isChecked());
		interruptores.discoverableSwitch.performClick();
		privacidad.pause().stop();
		AppDriver.until(() -> enServidor("descubrir").equals("0"));
		assertEquals("1", enServidor("idPublico"));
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

		// turning the lock off asks for its password before the lock's menu
		ActivityController<Privacidad> otra = Robolectric.buildActivity(Privacidad.class).setup();
		otra.get().getBinding().blockButton.performClick();
		ShadowActivity.IntentForResult pregunta = shadowOf(otra.get()).getNextStartedActivityForResult();
		Activity comprobar = AppDriver.open(pregunta.intent);
		typePassword(comprobar, "4321");
		assertTrue(!comprobar.isFinishing());
		typePassword(comprobar, "1234");
		shadowOf(otra.get()).receiveResult(pregunta.intent, shadowOf(comprobar).getResultCode(), null);
		otra.get().onContextItemSelected(new MenuBuilder(otra.get()).add(0, 0, 0, "0"));
		otra.pause().stop();
		// (the screens asked for so far are behind)
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		AppDriver.newProcess();
		assertEquals(ContactosActivity.class, AppDriver.start().getClass());
	}
}
