/*
 * Stand-in for the push service, a host these machines lack: Firebase Cloud Messaging's servers and
 * its part on the device (Google Play services) that issues push tokens and delivers messages. The
 * served Firebase SDK does its own work on the app's side: FirebaseInstanceId asks Google Play services
 * for a token with a "com.google.iid.TOKEN_REQUEST" broadcast, answered here through the request's
 * messenger; send() is the servers' send of a data message to a token, handed to the app as Google Play
 * services does, a "com.google.android.c2dm.intent.RECEIVE" broadcast that the SDK's
 * FirebaseInstanceIdReceiver passes to the app's FirebaseMessagingService (onMessageReceived).
 */
package pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushService extends BroadcastReceiver
{
	/** Each token issued, with the app it was issued to. */
	private static final Map<String, Context> tokens = new HashMap<>();

	/** Takes the token requests of the device's apps, as Google Play services does. */
	public static void install(Context context)
	{
		context.registerReceiver(new PushService(), new IntentFilter("com.google.iid.TOKEN_REQUEST"), Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent request)
	{
		String token = UUID.randomUUID().toString();
		synchronized (tokens)
		{
			tokens.put(token, context.getApplicationContext());
		}
		Message reply = Message.obtain();
		reply.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", request.getStringExtra("kid") + token);
		try
		{
			((Messenger) request.getParcelableExtra("google.messenger")).send(reply);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Sends a data message to the app that holds the token; false if no app does. */
	public static boolean send(String token, Map<String, String> data)
	{
		Context app;
		synchronized (tokens)
		{
			app = tokens.get(token);
		}
		if (app == null)
			return false;
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		for (Map.Entry<String, String> value : data.entrySet())
			message.putExtra(value.getKey(), value.getValue());
		app.sendBroadcast(message);
		return true;
	}
}
