/*
 * Drives one user's contacts screen through Robolectric, while call plays that user's other device
 * or other users over HTTP against the StubServer. Each test gets a fresh process and server in
 * start, and stop shuts the server down. login, mainScreen and sync are static so ChatTest can
 * reuse them. names reads the rows on screen and serverList reads what the server holds. confirm
 * and pick drive the screens that a context menu or a group edit opens, handing their results back
 * by hand.
 */
package com.QuariMex.pulpiandroid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Job 3: the main screen lists the server's contacts after a sync, switches tabs, adds a contact by nick or phone
 * (its conversation opens), deletes one and leaves a group; its chats tab fills with another user's
 * messages by itself, and its up arrow opens the home menu with their count; its subscriptions tab lists a
 * followed company, whose screen saves the groups ticked. Its context menu renames, blocks and unblocks a
 * contact and clears a conversation; its new-group button makes a broadcast list of the contacts picked,
 * with a photo, which the same menu then edits.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactosTest
{
	private StubServer server;
	/**
	 * The service root from the app's preferences, so call reaches the same server the app talks
	 * to.
	 */
	private String url;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		server = AppDriver.server();
		url = Services.preferences().getUrlBaseServicios();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** A request as the user's other device sends it. */
	private JSONObject call(String action, String form) throws Exception
	{
		// action is written as controller/action, so "Usuarios/login" becomes
		// "/?c=Usuarios&a=login".
		HttpURLConnection con = (HttpURLConnection) new URL(url + "/?c=" + action.replace("/", "&a=")).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(form.getBytes(UTF_8));
		// The whole response is read as UTF-8 and parsed as one JSON object.
		return new JSONObject(new String(con.getInputStream().readAllBytes(), UTF_8));
	}

	private static String md5(String s) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		// Lowercase hex with two digits per digest byte, so a byte 0x0a gives "0a" and the result
		// has 32 characters; it goes as the pwd the server checks.
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static List<String> names(ContactosActivity main)
	{
		List<String> names = new ArrayList<>();
		ListAdapter rows = ((ListView) main.contentView).getAdapter();
		// A list with no adapter yet reads as empty; every row is taken to be a ContactoModel.
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			names.add(((ContactoModel) rows.getItem(i)).nombre);
		return names;
	}

	/** Logs in on the login screen, declines the backup and opens the main screen the login opens. */
	static ContactosActivity login(String nick, String password) throws Exception
	{
		return mainScreen(nick, password).get();
	}

	/** The same, keeping the main screen's lifecycle in hand. */
	static ActivityController<ContactosActivity> mainScreen(String nick, String password) throws Exception
	{
		Activity welcome = AppDriver.start();
		// The welcome screen's start-session button opens the login screen, which follow returns.
		welcome.findViewById(R.id.botonIniciarSesion).performClick();
		Activity login = AppDriver.follow(welcome);
		((TextView) login.findViewById(R.id.usuario)).setText(nick);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.botonEnviarLogin).performClick();
		// Waits for the androidx AlertDialog of the backup question. The type check passes over
		// other dialogs, such as a platform progress dialog, and isShowing passes over one already
		// closed.
		AppDriver.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The main screen is the one the login started.
		return AppDriver.opened(ContactosActivity.class);
	}

	static void sync(ContactosActivity main) throws Exception
	{
		// Counts toasts first, because a sync ends with a new toast whatever its text says.
		int before = ShadowToast.shownToastCount();
		main.onOptionsItemSelected(main.menu.findItem(R.id.menu_action_synchronize));
		AppDriver.until(() -> ShadowToast.shownToastCount() > before);
	}

	@Test
	public void listsAddsAndDeletesContacts() throws Exception
	{
		// Only ana is made pepe's contact through the API, so the first sync must list her alone;
		// luis is added from the app later.
		server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		server.addUser("ana", "clave", "+34600333444", "ana@example.com");
		int luis = server.addUser("luis", "clave", "+34600555666", "luis@example.com");
		String sesion = call("Usuarios/login", "usuario=pepe&pwd=" + md5("secreto")).getJSONObject("login").getString("sesion");
		call("Contactos/BuscarContacto", "sesion=" + sesion + "&username=ana");

		ActivityController<ContactosActivity> screen = mainScreen("pepe", "secreto");
		ContactosActivity main = screen.get();
		sync(main);
		assertEquals(List.of("ana"), names(main));

		// tabs: no chats yet; the contacts tab lists ana again
		main.findViewById(R.id.pestanaChats).performClick();
		assertEquals(List.of(), names(main));
		// The chats tab keeps the action button shown.
		assertEquals(View.VISIBLE, main.actionButton.getVisibility());
		main.findViewById(R.id.pestanaContactos).performClick();
		assertEquals(List.of("ana"), names(main));

		// add luis by nick
		main.onOptionsItemSelected(main.menu.findItem(R.id.menu_action_add_contact));
		ShadowActivity.IntentForResult nuevo = shadowOf(main).getNextStartedActivityForResult();
		// The form is built from the intent the main screen started, because Robolectric does not
		// start that activity.
		Activity form = Robolectric.buildActivity(ContactosNuevo.class, nuevo.intent).setup().get();
		ViewGroup campos = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) campos.getChildAt(0)).setText("luis");
		// In the form's root layout, child 0 (filled above) is the nick field, child 1 the phone
		// field and child 3 the button that sends the form.
		campos.getChildAt(3).performClick();
		AppDriver.until(form::isFinishing);
		// The form's result is handed to the main screen by hand; the main screen then opens the
		// new contact's conversation.
		shadowOf(main).receiveResult(nuevo.intent, shadowOf(form).getResultCode(), null);
		assertEquals(Chat.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(List.of("ana", "luis"), names(main));

		// delete ana (context menu, then the confirmation screen): gone here and on the server
		int ana = ((ContactoModel) ((ListView) main.contentView).getAdapter().getItem(0)).id;
		// The item id is the contact's id and order 2 is the delete action, the same one that
		// leaves a group further on.
		main.onContextItemSelected(new MenuBuilder(main).add(0, ana, 2, "x"));
		confirm(screen);
		assertEquals(List.of("luis"), names(main));
		// Polls the server, up to 50 times at 100 ms, until pepe's list holds at most one entry,
		// so the deletion has reached the server before the sync.
		for (int i = 0; i < 50 && call("Contactos/sincronizarContactos", "sesion=" + sesion).getJSONArray("sincronizarcontactos").length() > 1; i++)
			Thread.sleep(100);
		sync(main);
		// The sync does not bring ana back.
		assertEquals(List.of("luis"), names(main));

		// leave a group through the same menu item: the answer comes back on the main thread
		call("Grupos/actualizarGrupo", "sesion=" + sesion + "&nombre=Clase&tipo=2&integrantes=" + luis);
		// tipo 2 makes Clase a group with luis in it; after the sync it is listed before luis.
		sync(main);
		assertEquals(List.of("Clase", "luis"), names(main));
		int clase = ((ContactoModel) ((ListView) main.contentView).getAdapter().getItem(0)).id;
		main.onContextItemSelected(new MenuBuilder(main).add(0, clase, 2, "x"));
		confirm(screen);
		assertEquals(List.of("luis"), names(main));
		// The leaving toast comes later than the list change, so it is awaited.
		AppDriver.until(() -> main.getString(R.string.textoSaliendoDelGrupo).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The full-screen confirmation, confirmed, in Android's order: the main screen stopped, restarted, given the result, resumed. */
	private static void confirm(ActivityController<ContactosActivity> screen)
	{
		// Deleting is confirmed on a ContactosEliminar screen started for a result.
		Intent confirmar = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(ContactosEliminar.class.getName(), confirmar.getComponent().getClassName());
		// The result has to arrive between restart and resume, as it would on a device; result
		// code 1 is the confirmation.
		screen.pause().stop().restart();
		shadowOf(screen.get()).receiveResult(confirmar, 1, null);
		screen.resume();
	}

	/** A phone typed in the new contact's form: one with letters is refused, one of 11 digits finds its user. */
	@Test
	public void addsAContactByAPhoneOfElevenDigits() throws Exception
	{
		server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		server.addUser("luis", "clave", "+34600555666", "luis@example.com");
		ContactosActivity main = login("pepe", "secreto");
		main.onOptionsItemSelected(main.menu.findItem(R.id.menu_action_add_contact));
		ShadowActivity.IntentForResult nuevo = shadowOf(main).getNextStartedActivityForResult();
		Activity form = Robolectric.buildActivity(ContactosNuevo.class, nuevo.intent).setup().get();
		ViewGroup campos = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		// Cleared so that the dialog awaited next is the one this send raises.
		ShadowAlertDialog.reset();
		((EditText) campos.getChildAt(1)).setText("60055abcd");
		// The phone typed just above contains letters.
		campos.getChildAt(3).performClick();
		// The progress dialog shown while the phone is checked is passed over; only the message
		// dialog counts.
		AppDriver.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(form.getString(R.string.contactosNuevoTelefonoIncorrecto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) campos.getChildAt(1)).setText("34600555666");
		// luis's phone is stored with a leading plus, and the 11 digits typed match it without
		// one.
		campos.getChildAt(3).performClick();
		AppDriver.until(form::isFinishing);
		shadowOf(main).receiveResult(nuevo.intent, shadowOf(form).getResultCode(), null);
		// The form's result alone puts luis in the list.
		assertEquals(List.of("luis"), names(main));
	}

	@Test
	public void chatsTabFillsByItselfAndUpOpensTheHomeMenuWithTheUnreadCount() throws Exception
	{
		int pepe = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		server.addUser("ana", "clave", "+34600333444", "ana@example.com");
		int luis = server.addUser("luis", "clave", "+34600555666", "luis@example.com");
		// Both messages are sent before pepe's app logs in, which gives an unread count of 2.
		send("ana", pepe, "Hola");
		send("ana", pepe, "Mañana no hay clase");
		// Logged in without going through the screens, so start opens the main screen directly.
		AppDriver.login("pepe", "secreto");

		ContactosActivity main = (ContactosActivity) AppDriver.start();
		main.findViewById(R.id.pestanaChats).performClick();
		// The chats tab fills without any sync request.
		AppDriver.until(() -> names(main).equals(List.of("ana")));

		Activity inicio = AppDriver.up(main);
		TextView badge = inicio.findViewById(R.id.badge);
		// The home menu's badge shows the two unread messages.
		assertEquals("2", badge.getText().toString());
		// a message from someone new, announced by a push (off the main thread, as Firebase hands it over) while the home menu shows
		send("luis", pepe, "Soy Luis");
		FCMIntentService fcm = Robolectric.buildService(FCMIntentService.class).create().get();
		RemoteMessage aviso = new RemoteMessage.Builder("tokapp@fcm.googleapis.com").addData("tipo", "0")
				.addData("mensaje", new JSONObject().put("mensaje", "Soy Luis").put("destino_id", pepe).put("usuario_id", luis).toString()).build();
		// onMessageReceived runs on its own thread and is joined, so the badge change has to come
		// through the main thread afterwards.
		Thread push = new Thread(() -> fcm.onMessageReceived(aviso));
		push.start();
		push.join();
		// The push raises the count to 3 and makes the badge visible.
		AppDriver.until(() -> badge.getText().toString().equals("3") && badge.getVisibility() == View.VISIBLE);
		inicio.findViewById(R.id.botonPerfil).performClick();
		assertEquals(Ajustes.class, AppDriver.follow(inicio).getClass());
	}

	/** A screen that covers the main screen without hiding it pauses it only: back in front, its chats tab still fills by itself. */
	@Test
	public void chatsTabStillFillsAfterTheMainScreenWasCoveredForAMoment() throws Exception
	{
		int pepe = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		server.addUser("ana", "clave", "+34600333444", "ana@example.com");
		ActivityController<ContactosActivity> screen = mainScreen("pepe", "secreto");
		ContactosActivity main = screen.get();
		main.findViewById(R.id.pestanaChats).performClick();
		// Paused and resumed without being stopped, as happens when a screen covers it only in
		// part.
		screen.pause().resume();
		send("ana", pepe, "Hola");
		AppDriver.until(() -> names(main).equals(List.of("ana")));
	}

	private void send(String from, int to, String texto) throws Exception
	{
		// Every sender must have the password clave; the message goes to the user id to as a
		// direct message, with grupo 0.
		String sesion = call("Usuarios/login", "usuario=" + from + "&pwd=" + md5("clave")).getJSONObject("login").getString("sesion");
		call("Mensajes/enviarMensaje", "sesion=" + sesion + "&destinos=" + to + "&grupo=0&mensaje=" + texto);
	}

	@Test
	public void subscriptionsTabListsAFollowedCompanyAndSavesItsGroups() throws Exception
	{
		int pepe = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		// A company followed by pepe, with two groups, Avisos first.
		int academia = server.addFollowedCompany(pepe, "Academia Sol", "Avisos", "Horarios");
		ContactosActivity main = login("pepe", "secreto");
		sync(main);
		main.findViewById(R.id.pestanaSuscripciones).performClick();
		assertEquals(List.of("Academia Sol"), names(main));
		// The empty-subscriptions notice is hidden once a company is listed.
		assertEquals(View.GONE, main.subscriptionsEmpty.getVisibility());

		// its screen lists the company's groups; ticking one and saving subscribes to it on the server
		((ListView) main.contentView).performItemClick(null, 0, 0);
		SuscripcionEmpresa pantalla = AppDriver.opened(SuscripcionEmpresa.class).get();
		ViewGroup grupos = pantalla.findViewById(R.id.suscripcionGrupos);
		assertEquals("Avisos", ((CheckBox) grupos.getChildAt(0)).getText().toString());
		((CheckBox) grupos.getChildAt(0)).setChecked(true);
		// Only the first group is ticked before saving.
		pantalla.findViewById(R.id.suscripcionGuardar).performClick();
		AppDriver.until(pantalla::isFinishing);
		String sesion = call("Usuarios/login", "usuario=pepe&pwd=" + md5("secreto")).getJSONObject("login").getString("sesion");
		JSONArray guardados = call("Grupos/getGruposContacto", "sesion=" + sesion + "&id=" + academia).getJSONArray("getgruposcontacto");
		// The server's group list keeps the order given: the ticked Avisos has integrante 1 and
		// Horarios has 0.
		assertEquals(1, guardados.getJSONObject(0).getInt("integrante"));
		assertEquals(0, guardados.getJSONObject(1).getInt("integrante"));
	}

	/** The user's list of contacts and groups as the server has it, by name. */
	private Map<String, JSONObject> serverList(String sesion)
	{
		Map<String, JSONObject> list = new HashMap<>();
		try
		{
			// Keyed by name, so a later entry with the same name replaces an earlier one.
			JSONArray all = call("Contactos/sincronizarContactos", "sesion=" + sesion).getJSONArray("sincronizarcontactos");
			for (int i = 0; i < all.length(); i++)
				list.put(all.getJSONObject(i).getString("nombre"), all.getJSONObject(i));
		}
		catch (Exception e)
		{
			// Rethrown unchecked so the lambdas given to AppDriver.until can call this method
			// without a throws clause.
			throw new IllegalStateException(e);
		}
		return list;
	}

	@Test
	public void renamesBlocksAndClearsTheHistoryOfAContact() throws Exception
	{
		int pepe = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		int ana = server.addUser("ana", "clave", "+34600333444", "ana@example.com");
		String sesion = call("Usuarios/login", "usuario=pepe&pwd=" + md5("secreto")).getJSONObject("login").getString("sesion");
		call("Contactos/BuscarContacto", "sesion=" + sesion + "&username=ana");
		send("ana", pepe, "Hola");
		ContactosActivity main = login("pepe", "secreto");
		sync(main);

		// clearing the history takes the conversation off the chats tab
		main.findViewById(R.id.pestanaChats).performClick();
		AppDriver.until(() -> names(main).equals(List.of("ana")));
		// Order 5 clears ana's history, and the chats tab empties at once, with no wait.
		main.onContextItemSelected(new MenuBuilder(main).add(0, ana, 5, "x"));
		assertEquals(List.of(), names(main));

		// renaming is kept on this phone, past a sync
		main.findViewById(R.id.pestanaContactos).performClick();
		// Order 1 opens ContactosEditar for a result.
		main.onContextItemSelected(new MenuBuilder(main).add(0, ana, 1, "x"));
		ShadowActivity.IntentForResult editar = shadowOf(main).getNextStartedActivityForResult();
		ContactosEditar form = Robolectric.buildActivity(ContactosEditar.class, editar.intent).setup().get();
		form.nombre.setText("Ana García");
		((ViewGroup) form.nombre.getParent()).getChildAt(1).performClick();
		// The name field's sibling at index 1 saves the form; the result is then handed back by
		// hand.
		shadowOf(main).receiveResult(editar.intent, shadowOf(form).getResultCode(), null);
		assertEquals(List.of("Ana García"), names(main));
		sync(main);
		// The name set on the phone survives a sync from the server.
		assertEquals(List.of("Ana García"), names(main));

		// blocking and unblocking: the list marks the contact and the server keeps it
		main.onContextItemSelected(new MenuBuilder(main).add(0, ana, 8, "x"));
		// Order 8 toggles blocking: the server's bloqueado turns 1, then the row's flag follows.
		AppDriver.until(() -> serverList(sesion).get("ana").optInt("bloqueado") == 1);
		AppDriver.until(() -> ((ContactoModel) ((ListView) main.contentView).getAdapter().getItem(0)).bloqueado);
		main.onContextItemSelected(new MenuBuilder(main).add(0, ana, 8, "x"));
		// The same item again unblocks; optInt reads a missing flag as 0.
		AppDriver.until(() -> serverList(sesion).get("ana").optInt("bloqueado") == 0);
	}

	@Test
	public void makesABroadcastListOfPickedContactsWithAPhotoAndEditsIt() throws Exception
	{
		server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		int ana = server.addUser("ana", "clave", "+34600333444", "ana@example.com");
		server.addUser("luis", "clave", "+34600555666", "luis@example.com");
		String sesion = call("Usuarios/login", "usuario=pepe&pwd=" + md5("secreto")).getJSONObject("login").getString("sesion");
		call("Contactos/BuscarContacto", "sesion=" + sesion + "&username=ana");
		call("Contactos/BuscarContacto", "sesion=" + sesion + "&username=luis");
		ActivityController<ContactosActivity> screen = mainScreen("pepe", "secreto");
		ContactosActivity main = screen.get();
		sync(main);

		// the new list's screen covers the main screen until the list's conversation is left
		main.actionButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Picking item 1 of the dialog opens the list's screen, so the main screen is stopped as
		// Android would do.
		screen.pause().stop();
		EditarGrupos grupo = AppDriver.opened(EditarGrupos.class).get();
		((EditText) grupo.findViewById(R.id.grupoNombre)).setText("Avisos");
		File foto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avisos.png");
		// An 8 by 8 PNG in the cache is handed back as the picked photo.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(foto));
		grupo.findViewById(R.id.grupoFoto).performClick();
		// The photo picker's result is given back by hand with the file's URI.
		shadowOf(grupo).receiveResult(shadowOf(grupo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
		pick(grupo, "ana", "luis");
		grupo.findViewById(R.id.grupoGuardar).performClick();
		AppDriver.until(grupo::isFinishing);
		Chat lista = AppDriver.opened(Chat.class).get();
		assertTrue(AppDriver.describe(lista), AppDriver.describe(lista).contains("Avisos"));
		// Waits until the server lists Avisos with a photo set.
		AppDriver.until(() -> serverList(sesion).containsKey("Avisos") && !serverList(sesion).get("Avisos").isNull("foto"));
		JSONObject avisos = serverList(sesion).get("Avisos");
		// tipo 1 is a broadcast list; its three members are the two contacts picked plus pepe.
		assertEquals(1, avisos.getInt("tipo"));
		assertEquals(3, avisos.getJSONArray("integrantes").length());
		// The server holds the photo as the Base64 of the file's bytes.
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(foto.toPath())), avisos.getString("foto"));
		// The main screen comes back only after the list's conversation has opened, as the comment
		// above describes.
		screen.restart().resume();
		// The list's row sits among the contacts.
		assertEquals(List.of("ana", "Avisos", "luis"), names(main));

		// the same menu edits it: renamed, luis taken off
		main.onContextItemSelected(new MenuBuilder(main).add(0, avisos.getInt("id"), 1, "x"));
		// Order 1 on the list's id opens EditarGrupos for a result.
		ShadowActivity.IntentForResult editar = shadowOf(main).getNextStartedActivityForResult();
		grupo = Robolectric.buildActivity(EditarGrupos.class, editar.intent).setup().get();
		((EditText) grupo.findViewById(R.id.grupoNombre)).setText("Avisos 1B");
		// Picking luis again unticks him, which leaves pepe and ana.
		pick(grupo, "luis");
		grupo.findViewById(R.id.grupoGuardar).performClick();
		AppDriver.until(grupo::isFinishing);
		AppDriver.opened(Chat.class);
		JSONArray integrantes = serverList(sesion).get("Avisos 1B").getJSONArray("integrantes");
		assertEquals(2, integrantes.length());
		// ana is the second member of the two.
		assertEquals(ana, integrantes.getJSONObject(1).getInt("id"));
	}

	/** On the group's screen, taps its members, ticks or unticks the contacts named in the picker and adds them. */
	private static void pick(EditarGrupos grupo, String... nombres) throws Exception
	{
		grupo.findViewById(R.id.grupoIntegrantes).performClick();
		ShadowActivity.IntentForResult elegir = shadowOf(grupo).getNextStartedActivityForResult();
		// The picker is a ContactosActivity opened from the intent the group's screen started.
		ContactosActivity picker = (ContactosActivity) AppDriver.open(elegir.intent);
		ListView lista = (ListView) picker.contentView;
		// Creates the row views, so getChildAt returns a view for each row.
		shadowOf(lista).populateItems();
		// Tapping a named row toggles its tick, so a name already in the group is taken off.
		for (int i = 0; i < lista.getCount(); i++)
			if (List.of(nombres).contains(((ContactoModel) lista.getItemAtPosition(i)).nombre))
				lista.performItemClick(lista.getChildAt(i), i, i);
		picker._agregarContactos.performClick();
		// The picker's result goes back to the group's screen by hand.
		shadowOf(grupo).receiveResult(elegir.intent, shadowOf(picker).getResultCode(), null);
	}
}
