/*
 * Drives the app end to end under Robolectric against a StubServer. Each test gets a new process
 * and server with one seeded user, pepe, then fills in and clicks real screens. It checks both the
 * UI and what the server recorded: profile id, push tokens, mails, SMS and accepted terms.
 * Activities the app starts are not launched by themselves; tests take the next started Intent
 * from the application's shadow and build that activity, or hand it to AppDriver.follow or open.
 * AppDriver.until is used to wait for asynchronous answers instead of assuming them.
 */
package com.QuariMex.tokappschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.DatabaseService;
import com.QuariMex.pulpiandroid.BackupJob;
import com.QuariMex.pulpiandroid.CambiarPwd;
import com.QuariMex.pulpiandroid.CondicionesLegales;
import com.QuariMex.pulpiandroid.ContactosActivity;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.pulpiandroid.MainActivity;
import com.QuariMex.pulpiandroid.MostrarUsuarioEncontradoActivity;
import com.QuariMex.pulpiandroid.ValidarEmail;
import com.QuariMex.pulpiandroid.VerificarTelefonoFirebase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Jobs 1 and 2: from the welcome screen, a seeded user logs in on the login screen and accepts the legal terms,
 * logs in by phone with the country chosen there, restores the backup of a former install, signs in with the
 * device's Google account, or recovers a forgotten password by phone.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	/**
	 * Pepe's phone in international form; the forgotten-password test types it as the user name
	 * and reads the SMS the server holds for it.
	 */
	private static final String PHONE = "+34600111222";
	private StubServer server;
	/**
	 * Pepe's server id, compared with the profile id the app keeps after a login.
	 */
	private int id;

	@Before
	public void start() throws Exception
	{
		// Every test starts from a new process and takes the server AppDriver provides for it,
		// before any user is added.
		AppDriver.newProcess();
		server = AppDriver.server();
		// addUser returns the new user's id on the server.
		id = server.addUser("pepe", "secreto", PHONE, "pepe@example.com");
	}

	@After
	public void stop()
	{
		// Runs after each test, failed or not, so the server is stopped every time.
		server.stop();
	}

	/** Waits for the login's answer: the first dialog other than the progress one. */
	private static Dialog waitForAnswer() throws Exception
	{
		// The supplier re-reads Robolectric's latest dialog on each call, so the wait sees a
		// dialog shown after it began.
		Supplier<Dialog> latest = ShadowDialog::getLatestDialog;
		// A ProgressDialog is passed over while the request runs; the answer is the next dialog,
		// and it must also be showing.
		AppDriver.until(() -> latest.get() != null && !(latest.get() instanceof ProgressDialog) && latest.get().isShowing());
		return latest.get();
	}

	private Activity loginScreen(String user) throws Exception
	{
		Activity welcome = AppDriver.start();
		welcome.findViewById(R.id.botonIniciarSesion).performClick();
		// follow turns the Intent the welcome screen started into the next activity, which must be
		// the login screen.
		Activity login = AppDriver.follow(welcome);
		assertEquals(LoginActivity.class, login.getClass());
		((TextView) login.findViewById(R.id.usuario)).setText(user);
		return login;
	}

	private Activity login(String nick, String password) throws Exception
	{
		Activity login = loginScreen(nick);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		// Returns right after the click; callers wait for the answer dialog themselves.
		login.findViewById(R.id.botonEnviarLogin).performClick();
		return login;
	}

	@Test
	public void rightPasswordOpensTheMainScreen() throws Exception
	{
		login("pepe", "secreto");
		((AlertDialog) waitForAnswer()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's pending tasks so the click's effects have happened before the
		// asserts below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, Services.registro().getPerfil().id);
		// The device's push token reaches the server asynchronously after login, so it is waited
		// for.
		AppDriver.until(() -> server.getPushTokens(id).contains(FirebaseInstanceId.getInstance().getToken()));
		Intent next, terms = null;
		// Drains started activities up to ContactosActivity, keeping the legal-terms Intent if one
		// went by; if none matches, next ends null and the FROM check below throws a
		// NullPointerException.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& !next.getComponent().getClassName().equals(ContactosActivity.class.getName()))
			if (next.getComponent().getClassName().equals(CondicionesLegales.class.getName()))
				terms = next;
		// The main screen learns through the FROM extra that login opened it.
		assertEquals("login", next.getStringExtra("FROM"));

		// the legal terms the server serves open with the login; accepting records it on the server
		Activity condiciones = Robolectric.buildActivity(CondicionesLegales.class, terms).setup().get();
		// describe gives the screen's text; it is also the failure message, so a failure shows
		// what was displayed.
		assertTrue(AppDriver.describe(condiciones), AppDriver.describe(condiciones).contains("Condiciones de uso: los mensajes"));
		condiciones.findViewById(R.id.botonAceptarCondiciones).performClick();
		// Exactly one acceptance recorded on the server for pepe after one click.
		AppDriver.until(() -> server.getCondicionesAceptadas(id) == 1);
	}

	/** A user with neither phone nor e-mail validates an address no other user has; then it logs in. */
	@Test
	public void userWithoutContactDataValidatesAFreeEmail() throws Exception
	{
		// ana has neither phone nor e-mail, so her login leads to ValidarEmail instead of the main
		// screen.
		int ana = server.addUser("ana", "clave", null, null);
		login("ana", "clave");
		// A one-element array lets the lambda store the Intent it found, since a local variable
		// captured by a lambda must be effectively final.
		Intent[] next = new Intent[1];
		AppDriver.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Activity screen = Robolectric.buildActivity(ValidarEmail.class, next[0]).setup().get();
		EditText mail = screen.findViewById(R.id.textoEmail);
		mail.setText("pepe@example.com");
		screen.findViewById(R.id.botonEnviarEmail).performClick();
		AppDriver.until(() -> mail.getError() != null);
		// pepe's address is refused on the field itself, and no mail is sent to it.
		assertEquals(screen.getString(R.string.errorEmailOcupado), mail.getError().toString());
		assertEquals(0, server.getMails("pepe@example.com").size());
		mail.setText("ana@example.com");
		screen.findViewById(R.id.botonEnviarEmail).performClick();
		// The code field shows only once the mail has gone out.
		AppDriver.until(() -> server.getMails("ana@example.com").size() == 1 && screen.findViewById(R.id.textoClave).isShown());
		// The code is the text after the mail's last space: a mail ending in "code 1234" gives
		// "1234".
		String sent = server.getMails("ana@example.com").get(0);
		((EditText) screen.findViewById(R.id.textoClave)).setText(sent.substring(sent.lastIndexOf(' ') + 1));
		screen.findViewById(R.id.botonValidarEmail).performClick();
		AppDriver.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// AppDriver.login returns the user id on success, so ana can now log in with the address
		// she validated.
		assertEquals(ana, AppDriver.login("ana@example.com", "clave"));
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() throws Exception
	{
		Activity login = login("pepe", "otra");
		assertTrue(waitForAnswer() instanceof android.app.AlertDialog);
		// The profile id stays 0 and no other screen is started.
		assertEquals(0, Services.registro().getPerfil().id);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}

	/** Ends on the main screen with the user's chats, where the next start opens too. */
	@Test
	public void forgottenPasswordIsRecoveredByPhone() throws Exception
	{
		// ana writes to pepe first, so the chats list checked at the end has exactly one entry.
		server.sendMessage(server.addUser("ana", "clave", "+34600333444", null), id, "Hola");
		// The phone number is typed in the user field before the forgotten-password link is
		// clicked.
		Activity login = loginScreen(PHONE);
		login.findViewById(R.id.olvidadoPwd).performClick();
		VerificarTelefonoFirebase code = (VerificarTelefonoFirebase) AppDriver.follow(login);
		// expectedCode is set once the verification SMS is sent; the code typed next is the first
		// SMS the server holds for PHONE.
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
		// Passwords that differ give this toast, read right after the click.
		assertEquals(cambiar.getString(R.string.textoCuentaPwdNoCoinciden), ShadowToast.getTextOfLatestToast());
		((TextView) cambiar.findViewById(R.id.textoRepetirPwd)).setText("nueva");
		cambiar.findViewById(R.id.botonCambiarPwd).performClick();
		AppDriver.until(cambiar::isFinishing);
		Activity main = AppDriver.follow(cambiar);
		assertEquals(ContactosActivity.class, main.getClass());
		main.findViewById(R.id.pestanaChats).performClick();
		ListView chats = main.findViewById(R.id.contactosLista);
		AppDriver.until(() -> chats.getCount() == 1);
		assertEquals("ana", ((ContactoModel) chats.getItemAtPosition(0)).nombre);
		// A second process restarts the app: it reopens on ContactosActivity, the old password is
		// refused (login returns an Exception), and the new one gives pepe's id.
		AppDriver.newProcess();
		assertEquals(ContactosActivity.class, AppDriver.start().getClass());
		assertTrue(AppDriver.login("pepe", "secreto") instanceof Exception);
		assertEquals(id, AppDriver.login("pepe", "nueva"));
	}

	/** A number in the chosen country's form: its dial code goes before it, and its area code is asked for. */
	@Test
	public void phoneNumberOfTheChosenCountryLogsIn() throws Exception
	{
		int juan = server.addUser("juan", "clave", "+525512345678", null);
		LoginActivity login = (LoginActivity) loginScreen("5512345678");
		// The country list is filled asynchronously and must exist before the picker is opened.
		AppDriver.until(() -> login.countryAdapter != null);
		// With the default country the area-code field is hidden.
		assertEquals(View.GONE, login.findViewById(R.id.etAreaLayout).getVisibility());
		login.findViewById(R.id.nombrePais).performClick();
		// populateItems lays out the rows so getChildAt(1) exists; item 1 is México, as the next
		// assert checks.
		shadowOf(login.listView).populateItems();
		login.listView.performItemClick(login.listView.getChildAt(1), 1, 1);
		assertEquals("México", ((TextView) login.findViewById(R.id.nombrePais)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.etAreaLayout).getVisibility());
		((TextView) login.findViewById(R.id.codArea)).setText("55");
		((TextView) login.findViewById(R.id.etPassword)).setText("clave");
		login.findViewById(R.id.botonEnviarLogin).performClick();
		assertTrue(waitForAnswer() instanceof AlertDialog);
		// juan's stored number +525512345678 is México's +52 followed by the typed 5512345678.
		assertEquals(juan, Services.registro().getPerfil().id);
	}

	/** The main screen the login opens (the app starts the legal terms too), on its chats tab. */
	private static ListView chats() throws Exception
	{
		// opened returns the ContactosActivity the login started.
		Activity main = AppDriver.opened(ContactosActivity.class).get();
		main.findViewById(R.id.pestanaChats).performClick();
		return main.findViewById(R.id.contactosLista);
	}

	/** After a new install, accepting the restore brings back the messages of the backup made on this phone. */
	@Test
	public void acceptingTheBackupRestoresTheMessages() throws Exception
	{
		int ana = server.addUser("ana", "clave", "+34600333444", null);
		server.sendMessage(ana, id, "Hola");
		login("pepe", "secreto");
		((AlertDialog) waitForAnswer()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ListView before = chats();
		AppDriver.until(() -> before.getCount() == 1);
		Context app = RuntimeEnvironment.getApplication();
		// Creates the folder for the copy; Files.copy without REPLACE_EXISTING also throws if the
		// backup file already exists.
		BackupJob.getBackupFile(app).getParentFile().mkdirs();
		// The current database becomes the backup file.
		Files.copy(app.getDatabasePath(DatabaseService.DATABASE_NAME).toPath(), BackupJob.getBackupFile(app).toPath());

		// a new install, without the database: the server has handed ana's message over already
		AppDriver.newProcess();
		// The database is deleted between two newProcess calls, so the second process starts
		// without it, as after a new install.
		app.deleteDatabase(DatabaseService.DATABASE_NAME);
		AppDriver.newProcess();
		// Discards the activities the restart queued, so later reads see only those started after
		// the login.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		login("pepe", "secreto");
		((AlertDialog) waitForAnswer()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView after = chats();
		// ana's chat can only come from the restored backup, because the server had already handed
		// her message over.
		assertEquals("ana", ((ContactoModel) after.getItemAtPosition(0)).nombre);
	}

	/**
	 * Opens the screen the caller started for a result, answers what that one asks in turn, and hands its
	 * answer back, as Android does.
	 */
	private static void answer(Activity caller) throws Exception
	{
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		Intent intent = new Intent(request.intent);
		// An implicit Intent gets the activity class the package manager resolves for it, so a
		// concrete screen can be built.
		if (intent.getComponent() == null)
			intent.setClassName(caller, caller.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity callee = AppDriver.open(intent);
		// A screen still open after creation has asked for its own result, which is answered
		// first, so a chain unwinds from its last screen.
		if (!callee.isFinishing())
			answer(callee);
		AppDriver.until(callee::isFinishing);
		// The result is delivered with the caller's original request intent, together with the
		// callee's result code and data.
		shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Through the library's sign-in screen and the sign-in service's stand-in, to the user of the device's account. */
	@Test
	public void googleSignInShowsTheUserOfTheDevicesAccount() throws Exception
	{
		server.addUser("ana", "clave", null, "ana@gmail.com");
		// A Google account on the device for the sign-in to pick; its address is ana's.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ana@gmail.com", "com.google"));
		Activity login = loginScreen("");
		// Drains requests the login screen made on creation, so answer handles the one the sign-in
		// button makes.
		while (shadowOf(login).getNextStartedActivityForResult() != null)
			;
		((ViewGroup) login.findViewById(R.id.btnSignin)).getChildAt(0).performClick();
		answer(login);
		Intent[] next = new Intent[1];
		// Skips started Intents without a component or of other classes until
		// MostrarUsuarioEncontradoActivity.
		AppDriver.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && next[0].getComponent().getClassName().equals(MostrarUsuarioEncontradoActivity.class.getName()));
		assertTrue(AppDriver.describe(AppDriver.open(next[0])).contains("ana"));
	}
}
