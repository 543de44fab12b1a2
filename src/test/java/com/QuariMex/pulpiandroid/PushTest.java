package com.QuariMex.pulpiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.tokappschool.AppDriver;
import com.QuariMex.tokappschool.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** Job 5: push messages the server sends the logged-in profile through the push service; the expiry reminder the home menu schedules, run as WorkManager makes it. */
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
		JSONObject embebido = new JSONObject().put("id", idMensaje).put("usuario_id", 7).put("momento", "2024-01-01 10:00:00")
				.put("mensaje", texto).put("tipo_adjunto", tipoAdjunto);
		return new JSONObject().put("mensaje", texto).put("destino_id", id).put("usuario_id", 7).put("mensajeJson", embebido);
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

	@Test
	public void homeMenuSchedulesTheReminderOfASurveyEndingSoon() throws Exception
	{
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		push(chatMessage(42, "Encuesta <end time=\"" + gmt.format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000)) + "\">", 20));
		AppDriver.until(() -> stored(42));
		Robolectric.buildActivity(InicioActivity.class).setup();
		WorkInfo trabajo = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("caducidad_job").get().get(0);
		WorkerParameters parametros = new WorkerParameters(trabajo.getId(), Data.EMPTY, trabajo.getTags(),
				new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
		assertEquals(Worker.Result.success(), ((Worker) WorkerFactory.getDefaultWorkerFactory()
				.createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), trabajo.getTags().iterator().next(), parametros)).doWork());
		Notification aviso = posted().stream().filter(n -> "TK-CAD".equals(n.getChannelId())).findFirst().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notificacionCaducidadEncuesta), aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
