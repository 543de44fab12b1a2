package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.DatabaseService;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/**
 * Job 5: push messages the server sends the logged-in profile through the push service; the expiry reminder and the backups the
 * home menu schedules, run as WorkManager makes them; the restores; the system update receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private StubServer server;
	private int id, ana;

	@Before
	public void start() throws Exception
	{
		AppDriver.newProcess();
		// A new process has no WorkManager yet
		Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
		workManager.setAccessible(true);
		workManager.set(null, null);
		server = AppDriver.server();
		id = server.addUser("pepe", "secreto", "+34600111222", "pepe@example.com");
		ana = server.addUser("ana", "clave", "+34611111111", "ana@example.com");
		AppDriver.login("pepe", "secreto");
		AppDriver.until(() -> server.getPushTokens(id).contains(FirebaseInstanceId.getInstance().getToken()));
	}

	@After
	public void stop() { server.stop(); }

	/** Hands a chat data message (tipo 0) to the service as FirebaseMessaging does, carrying the message as the server embeds it. */
	private static void push(JSONObject mensaje)
	{
		Robolectric.buildService(FCMIntentService.class).create().get().onMessageReceived(
				new RemoteMessage.Builder("tokapp@fcm.googleapis.com").addData("tipo", "0").addData("mensaje", mensaje.toString()).build());
	}

	private JSONObject chatMessage(int idMensaje, String texto, int tipoAdjunto) throws Exception
	{
		JSONObject embebido = new JSONObject().put("id", idMensaje).put("usuario_id", ana).put("momento", "2024-01-01 10:00:00")
				.put("mensaje", texto).put("tipo_adjunto", tipoAdjunto);
		return new JSONObject().put("mensaje", texto).put("destino_id", id).put("usuario_id", ana).put("mensajeJson", embebido);
	}

	private static List<Notification> posted()
	{
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static boolean stored(int idMensaje)
	{
		return LocalStorageServices.DatabaseService().getMensajes("").mensajes.stream().anyMatch(m -> m.idMensaje == idMensaje);
	}

	@Test
	public void messageOfAnotherUserArrivesAsPushStoredAndNotified() throws Exception
	{
		push(chatMessage(40, "Para otro", 0).put("destino_id", id + 1));
		assertEquals(0, posted().size());
		int mensaje = server.sendMessage(ana, id, "Hola");
		AppDriver.until(() -> stored(mensaje) && posted().size() == 1);
		assertEquals("Canal TokApp", posted().get(0).getChannelId());
		assertTrue(!stored(40));
	}

	@Test
	public void typingPushShowsTheTypingRowOfTheOpenConversation() throws Exception
	{
		Chat.contacto = new ContactoModel();
		Chat.contacto.id = ana;
		Chat.contacto.nombre = "ana";
		Chat chat = Robolectric.buildActivity(Chat.class, new Intent()).setup().get();
		String escribiendo = chat.getString(R.string.chatEscribiendo);
		assertTrue(!AppDriver.describe(chat).contains(escribiendo));
		server.sendTyping(ana, id);
		AppDriver.until(() -> AppDriver.describe(chat).contains(escribiendo));
		assertEquals(0, posted().size());
	}

	/** Runs the unique work the app enqueued as WorkManager's scheduler does once its time comes: its worker, by class name. */
	private static Worker.Result run(String trabajo) throws Exception
	{
		WorkInfo info = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(trabajo).get().get(0);
		WorkerParameters parametros = new WorkerParameters(info.getId(), Data.EMPTY, info.getTags(),
				new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
		String clase = info.getTags().stream().filter(tag -> tag.contains(".")).findFirst().get();
		return ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), clase, parametros)).doWork();
	}

	/**
	 * A survey and then a payment request of ana, both ending within hours: one reminder, which opens ana's conversation; a later
	 * survey that names no end time in its tag is passed over.
	 */
	@Test
	public void homeMenuSchedulesTheReminderOfASurveyEndingSoon() throws Exception
	{
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String fin = "<end time=\"" + gmt.format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000)) + "\">";
		server.sendMessage(ana, id, "Hola");
		AppDriver.until(() -> Services.contactos().getContacto(ana) != null);
		push(chatMessage(42, "Encuesta " + fin, 20));
		JSONObject pago = chatMessage(43, "Pago " + fin, 23);
		pago.getJSONObject("mensajeJson").put("ubicacion", new JSONObject().put("operation", "1-43").put("amount", "10").put("description", "Excursión").put("url", "").toString());
		push(pago);
		// the newest, a survey that speaks of its end time without the tag: no reminder of its own
		push(chatMessage(44, "Encuesta sin end time", 20));
		AppDriver.until(() -> stored(42) && stored(43) && stored(44));
		Robolectric.buildActivity(InicioActivity.class).setup();
		assertEquals(Worker.Result.success(), run("caducidad_job"));
		List<Notification> avisos = posted().stream().filter(n -> "TK-CAD".equals(n.getChannelId())).collect(Collectors.toList());
		assertEquals(1, avisos.size());
		// the newest first: the payment's
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notificacionCaducidadPago), avisos.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Activity chat = AppDriver.open(shadowOf(avisos.get(0).contentIntent).getSavedIntent());
		assertEquals(Chat.class, chat.getClass());
		assertEquals(ana, Chat.contacto.id);
	}

	/**
	 * Backups turned on in the home menu's question copy the messages; after the history is cleared they come back from the
	 * settings, and after the app's data is lost they come back when the login's prompt is accepted.
	 */
	@Test
	public void backupTurnedOnInTheHomeMenuRestoresMessagesFromSettingsAndAtLogin() throws Exception
	{
		int hola = server.sendMessage(ana, id, "Hola");
		AppDriver.until(() -> stored(hola));
		ContactosActivity main = (ContactosActivity) AppDriver.start();
		Activity inicio = AppDriver.up(main);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Worker.Result.success(), run("backup_job"));

		main.onContextItemSelected(new MenuBuilder(main).add(0, ana, 5, "x"));
		AppDriver.until(() -> !stored(hola));
		inicio.findViewById(R.id.botonPerfil).performClick();
		Activity ajustes = AppDriver.follow(inicio);
		ArrayList<View> restaurar = new ArrayList<>();
		ajustes.getWindow().getDecorView().findViewsWithText(restaurar, ajustes.getString(R.string.ajustesRestaurarCopia), View.FIND_VIEWS_WITH_TEXT);
		restaurar.get(0).performClick();
		assertEquals(ajustes.getString(R.string.copiaRestaurada), ShadowToast.getTextOfLatestToast());
		((ListView) main.contentView).performItemClick(null, 0, 0);
		Activity chat = AppDriver.opened(Chat.class).get();
		AppDriver.until(() -> AppDriver.describe(chat).contains("Hola"));

		// the app's data lost (the backup folder kept): the messages come back with the login
		AppDriver.newProcess();
		RuntimeEnvironment.getApplication().deleteDatabase(DatabaseService.DATABASE_NAME);
		AppDriver.newProcess();
		Activity welcome = AppDriver.start();
		welcome.findViewById(R.id.botonIniciarSesion).performClick();
		Activity login = AppDriver.follow(welcome);
		((TextView) login.findViewById(R.id.usuario)).setText("pepe");
		((TextView) login.findViewById(R.id.etPassword)).setText("secreto");
		login.findViewById(R.id.botonEnviarLogin).performClick();
		AppDriver.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		answer(AlertDialog.BUTTON_POSITIVE);
		ContactosActivity otra = AppDriver.opened(ContactosActivity.class).get();
		otra.findViewById(R.id.pestanaChats).performClick();
		AppDriver.until(() -> AppDriver.describe(otra).contains("Hola"));
	}

	private static void answer(int button) throws Exception
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppDriver.idle();
	}

	/** After an update of the system, the protected-apps prompt that the user had turned off asks again. */
	@Test
	public void systemUpdateRearmsTheProtectedAppsPrompt() throws Exception
	{
		Services.preferences().setSaltarMensajeHuawei(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PRE_BOOT_COMPLETED).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		AppDriver.idle();
		assertTrue(!Services.preferences().getSaltarMensajeHuawei());
	}
}
