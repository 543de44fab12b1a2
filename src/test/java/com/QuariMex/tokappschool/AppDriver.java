package com.QuariMex.tokappschool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.FCMIntentService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import pushservice.PushService;

import signinservice.SignInService;

import stubserver.StubServer;

/**
 * Starts the app as Android does: the launcher Activity from the manifest, then each Activity
 * the app starts, until the app rests on a screen.
 */
public final class AppDriver
{
	/** The screens opened here; the next process pauses them (their pollers stop), as Android does. */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	private AppDriver()
	{
	}

	/**
	 * Robolectric keeps one class loader for all tests, so the app's static service singletons
	 * would outlive the test that made them: clear them, as a new process would.
	 */
	public static void newProcess() throws Exception
	{
		for (ActivityController<? extends Activity> screen : opened)
			if (!screen.get().isDestroyed() && (!(screen.get() instanceof LifecycleOwner)
					|| ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)))
				screen.pause();
		opened.clear();
		for (String name : new String[] { "com.QuariMex.Layers.DominioLayer.Factoria.Services",
				"com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices",
				"com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices",
				"com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices",
				"com.QuariMex.Layers.FisicoLayer.WebService.Implementacion.WebService",
				"com.QuariMex.Layers.FisicoLayer.Android.ApplicationService", "common.AnalyticsTrackers",
				"com.google.firebase.iid.FirebaseInstanceId", "com.google.firebase.iid.FirebaseInstanceIdReceiver" })
			for (Field field : Class.forName(name).getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& !field.getType().isPrimitive() && !field.getName().equals("context"))
				{
					field.setAccessible(true);
					field.set(null, null);
				}
		pushDevice();
		signInModule();
	}

	/** The fallback sign-in module's screen (stubs/signinservice), declared as a build with the module declares it. */
	private static void signInModule() throws Exception
	{
		ComponentName screen = new ComponentName(RuntimeEnvironment.getApplication(), SignInService.class);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(screen);
		packages.addIntentFilterForActivity(screen, new IntentFilter("com.google.android.gms.auth.APPAUTH_SIGN_IN"));
	}

	/**
	 * The device's part of the push service: Google Play services installed (a version that takes
	 * token requests as broadcasts, answered by stubs/pushservice/PushService), and Android binding
	 * the app's messaging service when the SDK's receiver hands it a message. Then the process starts
	 * Firebase as its init provider does (FirebaseApp too outlives a test), and the SDK gets its token
	 * and hands it to the app (onNewToken), as at a device's first start.
	 */
	private static void pushDevice() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.requestedPermissions = new String[] { "com.google.android.c2dm.permission.SEND" };
		gms.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.installPackage(gms);
		ComponentName iid = new ComponentName(gms.packageName, PushService.class.getName());
		packages.addReceiverIfNotPresent(iid);
		packages.addIntentFilterForReceiver(iid, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
		PushService.install(app);
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event, new ComponentName(app, FCMIntentService.class),
				Robolectric.buildService(FCMIntentService.class, event).create().get().onBind(event));
		FirebaseApp.clearInstancesForTest();
		FirebaseApp.initializeApp(app);
		until(() -> FirebaseInstanceId.getInstance().getToken() != null);
		idle();
	}

	/** Starts the server's stand-in and points the app's settings (services and directory) at it. */
	public static StubServer server() throws Exception
	{
		StubServer server = new StubServer();
		String url = server.start();
		Services.preferences().setUrlBaseServicios(url);
		Services.preferences().setUrlBaseDirectorio(url);
		return server;
	}

	/** Logs in through Services.login(): the id it reports, or the exception it fails with. */
	public static Object login(String nick, String password) throws Exception
	{
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		Services.login().Login(nick, password, new IActionEx<Integer>()
		{
			public void Do(Integer id)
			{
				result[0] = id;
				done.countDown();
			}

			public void Error(Exception ex)
			{
				result[0] = ex;
				done.countDown();
			}
		});
		assertTrue("no answer from login", done.await(30, TimeUnit.SECONDS));
		return result[0];
	}

	/**
	 * Idles the main looper until done holds (at most 100 times, 100 ms apart); fails if it never
	 * does. done is asked once per try, so it may take what it looks at (e.g. the next started Intent).
	 */
	public static void until(BooleanSupplier done) throws Exception
	{
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue(i < 100);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** Lets 200 ms pass for the app's threads and on the main looper's clock. */
	public static void idle() throws Exception
	{
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	public static Activity start() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return follow(open(main));
	}

	/** Runs due work (timers included), then opens every Activity started meanwhile. */
	public static Activity follow(Activity current) throws Exception
	{
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null)
				return current;
			current = open(next);
		}
		return current;
	}

	/** Opens the screen an Intent the app started names, as Android does. */
	public static Activity open(Intent intent) throws Exception
	{
		return controller(intent).get();
	}

	/** The same, keeping the screen's lifecycle in hand (to leave it and come back). */
	public static ActivityController<? extends Activity> controller(Intent intent) throws Exception
	{
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
		opened.add(screen);
		return screen;
	}

	/** Waits for the app to start a screen of that class (skipping others it starts meanwhile) and opens it. */
	public static <T extends Activity> ActivityController<T> opened(Class<T> screen) throws Exception
	{
		Intent[] found = new Intent[1];
		until(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(screen.getName()))
				found[0] = next;
			return found[0] != null;
		});
		@SuppressWarnings("unchecked")
		ActivityController<T> controller = (ActivityController<T>) controller(found[0]);
		return controller;
	}

	/** Taps the screen's up arrow and follows to the screen it opens. */
	public static Activity up(Activity screen) throws Exception
	{
		ArrayList<View> up = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(up, screen.getString(androidx.appcompat.R.string.abc_action_bar_up_description),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		up.get(0).performClick();
		return follow(screen);
	}

	/** The screen's class and the texts a person sees on it. */
	public static String describe(Activity activity)
	{
		StringBuilder out = new StringBuilder(activity.getClass().getName());
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0)
				out.append("\n  ").append(shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
