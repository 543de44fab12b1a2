/*
 * Builds and runs the app's home menu: onCreate does the one-time checks (free storage, test
 * server, Huawei protected-apps prompt, area code, backup choice), schedules the expiry job, wires
 * the fixed buttons and starts the refresher. setupButtons reloads the profile into userData and
 * rewires the profile-dependent buttons; onCreate reads userData right after its own setupButtons
 * call, so that call must come first. onStart installs the unread-count listener and starts the
 * Play update check when the profile reports an obsolete or newer version. onStop undoes both and
 * replaces the refresher. The expiry job is enqueued under a unique name with KEEP, so a new
 * onCreate leaves an existing schedule alone.
 */
package com.QuariMex.pulpiandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.PreferencesService;
import com.QuariMex.tokappschool.R;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.FirebaseAnalytics;
import callbacks.AuthTokenListener;
import dialogs.NoShowCheckedListener;
import dialogs.ProtectedAppsPositiveListener;
import ui.ActivitiesClickListener;
import ui.AdminCallback;
import ui.AppUpdateCallback;
import ui.AreaCodeCallback;
import ui.BaseActivity;
import ui.CheckFailureListener;
import ui.ChoiceClickListener;
import ui.HelpNotificationListener;
import ui.LocationDismissListener;
import ui.NegativeBackupListener;
import ui.SchoolLookupCallback;
import ui.SocialButtonListener1;
import ui.SocialButtonListener2;
import ui.SocialButtonListener3;
import ui.SocialButtonListener4;
import ui.SpecialAdminClickListener;

/**
 * Home menu. setupButtons is rerun from onCreate, onStart and onResume, and every 4 s by the
 * refresher while the screen shows, so everything it does must tolerate being repeated.
 */
public class InicioActivity extends BaseActivity
{
	/**
	 * Assigned in setupButtons; onCreate works with a local variable of the same name instead.
	 */
	public Button intranetButton;
	public ImageButton socialButton1;
	public ImageButton socialButton2;
	public ImageButton socialButton3;
	public ImageButton socialButton4;

	/**
	 * Static and rewritten by every setupButtons pass; the admin listener reads it when clicked,
	 * not when built, so it sees the latest profile.
	 */
	public static boolean isTeacher;

	/**
	 * Rebuilt on every setupButtons pass; only attached when the centre name lacks the "-_-_-"
	 * marker.
	 */
	public View.OnClickListener adminClickListener;
	public FirebaseAnalytics analytics;
	/**
	 * Null until setupButtons first runs, since only setupButtons assigns it from the registration
	 * service's profile.
	 */
	public PerfilModel userData;
	public int defaultCode = 262388;

	public static boolean sessionFlag;
	/**
	 * Static, so onStart and onResume reach the refresher made by the latest onCreate. It is
	 * replaced on each onCreate and onStop.
	 */
	public static PeriodicRefresher refresher;

	@Override
	public final void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final float density = getResources().getDisplayMetrics().density;

		final Context context = ApplicationService.context;
		// The window feature request must come before setContentView, or Android throws, so these
		// steps keep this order.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		setContentView(R.layout.nuevo_inicio);

		analytics = FirebaseAnalytics.getInstance(this);

		final ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
		final StatFs stat = new StatFs(appInfo.dataDir);
		final long blockSize = stat.getBlockSizeLong();
		final long availableBlocks = stat.getAvailableBlocksLong();
		// Free bytes on the data partition divided by 1048576 gives whole MiB, truncated. Example:
		// 50000 free blocks of 4096 bytes are 204800000 bytes, or 195 MiB, which is under 200 and
		// shows the warning.
		final long mbAvailable = (availableBlocks * blockSize) / 1048576;
		if (mbAvailable < 200)
		{
			ApplicationService.showMessageDialog(this, getApplicationContext().getString(R.string.noHayMuchoEspacio));
		}

		String environment = Services.preferences().getUrlBaseServicios();
		// Any base service URL containing the substring "testing" triggers the notice.
		if (environment.contains("testing"))
		{
			ApplicationService.showMessageDialog(
				this, "Entorno de testing activado");
		}

		// Compruebo si se ha saltado el mensaje de huawei
		if (Build.VERSION.SDK_INT <= 24)
		{
			if (! context.getSharedPreferences(PreferencesService.PROTECTED_APPS, Context.MODE_PRIVATE).getBoolean(PreferencesService.SKIP_PROTECTED_APPS_MESSAGE, false))
			{
				// The intent names a specific system-manager screen; if no installed activity
				// resolves it, the device lacks that screen and the dialog is skipped. The
				// checkbox listener handles "don't show again"; the positive button goes to
				// ProtectedAppsPositiveListener.
				final Intent intent = new Intent();
				intent.setClassName("com.huawei.systemmanager",
					"com.huawei.systemmanager.optimize.process.ProtectActivity");
				List<ResolveInfo> list = context.getPackageManager()
					.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				boolean showMessage = list.size() > 0;
				if (showMessage)
				{
					LinearLayout layout = new LinearLayout(this);

					CheckBox skipMessage = new CheckBox(this);
					skipMessage.setText(R.string.noMostrarDeNuevo);
					skipMessage.setOnCheckedChangeListener(new NoShowCheckedListener());

					layout.setPadding(45, 15, 0, 0);
					layout.addView(skipMessage);

					AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.HuaweiAppsProtegidas)
						.setMessage(getString(R.string.HuaweiAppsProtegidasDescripcion, getString(R.string.app_name)))
						.setView(layout)
						.setPositiveButton(R.string.HuaweiAppsProtegidasBoton, new ProtectedAppsPositiveListener())
						.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
				else
					// Evitar vuelva a mirar en el futuro
					Services.preferences().setSaltarMensajeHuawei(true);
			}
		}

		final AreaCodeCallback areaCodeCallback = new AreaCodeCallback(this);
		// The area-code check runs off the main thread, and its result goes to AreaCodeCallback.
		Services.registro().comprobarCodigoArea(areaCodeCallback);

		// The expiry reminder runs every 3 hours, the width of its last window before an end time.
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("caducidad_job", ExistingPeriodicWorkPolicy.KEEP,
			new PeriodicWorkRequest.Builder(NotificacionCaducidadJob.class, 3, TimeUnit.HOURS).build());

		// "activadas" holds the backup choice: 0 (the default) asks with a dialog that cannot be
		// cancelled, so one of its two listeners always runs; 1 schedules the backup job if backup
		// is enabled or asks to enable it; any other value does nothing.
		final SharedPreferences prefs = context.getSharedPreferences(Services.preferences().getPreferencesName(), Context.MODE_PRIVATE);
		int activadas = prefs.getInt("activadas", 0);
		if (activadas == 0)
		{
			new androidx.appcompat.app.AlertDialog.Builder(
				this, R.style.AppThemeDialogs)
				.setTitle("Habilitar copia de seguridad")
				.setMessage("Deseas habilitar las copias de seguridad para almacenar tus mensajes?")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new ChoiceClickListener(this, 1))
				.setNegativeButton(android.R.string.no, new NegativeBackupListener(this, 4))
				.show();
		}
		else if (activadas == 1)
		{
			if (BackupActivity.isBackupEnabled(this))
			{
				ApplicationService.scheduleBackupJob();
			}
			else
				BackupActivity.requestBackupEnable(this);
		}

		final RelativeLayout cityBackground = (RelativeLayout) findViewById(R.id.fondoCiudad);
		final ImageButton tokAppSchoolButton = (ImageButton) findViewById(R.id.botonTokAppSchool);
		final Button intranetButton = (Button) findViewById(R.id.botonIntranet);
		final Button serviciosButton = (Button) findViewById(R.id.botonServicios);
		final ImageView logotipo = (ImageView) findViewById(R.id.logotipo);
		final Button botonChats = (Button) findViewById(R.id.botonChats);

		socialButton1 = (ImageButton) findViewById(R.id.botonRS1);
		socialButton2 = (ImageButton) findViewById(R.id.botonRS2);
		socialButton3 = (ImageButton) findViewById(R.id.botonRS3);
		socialButton4 = (ImageButton) findViewById(R.id.botonRS4);

		// Of the views handled here, only the social buttons keep their drawables and listeners;
		// the rest are cleared, hidden or relabelled.
		cityBackground.setBackground(null);

		tokAppSchoolButton.setVisibility(View.GONE);
		intranetButton.setVisibility(View.GONE);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Size is in pixels. Example: a 480x780 display hides the logo, a 1080x1920 one keeps it.
		int height = size.y;
		if (height < 800)
			logotipo.setVisibility(View.GONE);

		serviciosButton.setText(getString(R.string.textoServiciosMenuInicio));
		botonChats.setText(getString(R.string.textoChatMenuInicio));

		final LinearLayout logotipoInsertado = (LinearLayout) findViewById(R.id.logo_tokapp_txt);
		logotipoInsertado.setVisibility(View.GONE);

		final Button ayudaNotificaciones = (Button) findViewById(R.id.ayudaNotificaciones);
		ayudaNotificaciones.setOnClickListener(new HelpNotificationListener(this));

		socialButton1 = (ImageButton) findViewById(R.id.botonRS1);
		socialButton2 = (ImageButton) findViewById(R.id.botonRS2);
		socialButton3 = (ImageButton) findViewById(R.id.botonRS3);
		socialButton4 = (ImageButton) findViewById(R.id.botonRS4);

		socialButton1.setBackground(AppCompatResources.getDrawable(this, R.drawable.boton_rs_1));
		socialButton2.setBackground(AppCompatResources.getDrawable(this, R.drawable.boton_rs_2));
		socialButton3.setBackground(AppCompatResources.getDrawable(this, R.drawable.boton_rs_3));
		socialButton4.setBackground(AppCompatResources.getDrawable(this, R.drawable.boton_rs_4));

		socialButton1.setOnClickListener(new SocialButtonListener1(this));
		socialButton2.setOnClickListener(new SocialButtonListener2(this));
		socialButton3.setOnClickListener(new SocialButtonListener3(this));
		socialButton4.setOnClickListener(new SocialButtonListener4(this));

		// Must run before the network check below, which reads userData.condicionesAceptadas;
		// without it userData is still null there.
		setupButtons();

		ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
		refresher = InicioActivity.this.new PeriodicRefresher();
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Starts the refresh only with a connected or connecting network and a zero
		// condicionesAceptadas; onStart starts it without either test.
		if (netInfo != null && netInfo.isConnectedOrConnecting() && userData.condicionesAceptadas == 0)
		{
			refresher.start();
		}

		if (LoginActivity.sessionStarted)
		{
			// The flag is cleared before the lookup so that a later onCreate in the same process
			// does not repeat it.
			LoginActivity.sessionStarted = false;
			Services.registro().obtenerUrlBuscarColegio(new SchoolLookupCallback(this));
		}

		final TextView actualizar = (TextView) findViewById(R.id.nuevaVersion);
		actualizar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ApplicationService.openPlayStore(InicioActivity.this);
			}
		});

		final SharedPreferences prefsAjustes = context.getSharedPreferences(Services.preferences().getPreferencesName(), Context.MODE_PRIVATE);
		// The key defaults to true, so the notice shows once; the write to false comes after the
		// notification, so if showing it throws the write is skipped.
		if (prefsAjustes.getBoolean("notificacionNovedades", true))
			try
			{
				showNovedadesNotification();
				Services.preferences().getEditor(Services.preferences().getPreferencesName()).putBoolean("notificacionNovedades", false).apply();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
	}

	public final void setupButtons()
	{
		// Views are looked up again on every pass, since this runs from the timer and lifecycle
		// methods as well as onCreate.
		final Button botonChats = (Button) findViewById(R.id.botonChats);
		final Button botonServicios = (Button) findViewById(R.id.botonServicios);
		final Button botonPerfil = (Button) findViewById(R.id.botonPerfil);
		final Button botonAdministrar = (Button) findViewById(R.id.botonAdministrar);
		intranetButton = (Button) findViewById(R.id.botonIntranet);
		final Button activitiesButton = (Button) findViewById(R.id.botonActivities);

		final Drawable intranetIcon = AppCompatResources.getDrawable(
			InicioActivity.this,
			R.drawable.ic_profesor);
		final Drawable iconoAdmin = AppCompatResources.getDrawable(
			InicioActivity.this,
			R.drawable.ic_profesor);
		final Drawable iconoChats = AppCompatResources.getDrawable(
			InicioActivity.this,
			R.drawable.ic_chat);
		final Drawable iconoServicios = AppCompatResources.getDrawable(
			InicioActivity.this,
			R.drawable.ic_servicios);
		final Drawable iconoPerfil = AppCompatResources.getDrawable(
			InicioActivity.this,
			R.drawable.ic_configuracion);

		botonServicios.setVisibility(View.GONE);

		intranetButton.setCompoundDrawablesWithIntrinsicBounds(intranetIcon, null, null, null);
		botonAdministrar.setCompoundDrawablesWithIntrinsicBounds(iconoAdmin, null, null, null);
		botonChats.setCompoundDrawablesWithIntrinsicBounds(iconoChats, null, null, null);
		botonServicios.setCompoundDrawablesWithIntrinsicBounds(iconoServicios, null, null, null);
		botonPerfil.setCompoundDrawablesWithIntrinsicBounds(iconoPerfil, null, null, null);

		// The relative variant sets the same icons as start drawables, so both layout directions
		// show them.
		intranetButton.setCompoundDrawablesRelativeWithIntrinsicBounds(intranetIcon, null, null, null);
		botonAdministrar.setCompoundDrawablesRelativeWithIntrinsicBounds(iconoAdmin, null, null, null);
		botonChats.setCompoundDrawablesRelativeWithIntrinsicBounds(iconoChats, null, null, null);
		botonServicios.setCompoundDrawablesRelativeWithIntrinsicBounds(iconoServicios, null, null, null);
		botonPerfil.setCompoundDrawablesRelativeWithIntrinsicBounds(iconoPerfil, null, null, null);

		// Reloaded each pass so the admin button follows profile changes, such as a new centre
		// name.
		userData = Services.registro().getPerfil();

		adminClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					analytics.logEvent("menu_admin", null);
					// A teacher's intranet credentials are checked with the result going to
					// AdminCallback; anyone else is sent to SoyProfesor with request 300, whose
					// result onActivityResult turns into a fresh credential check.
					if (isTeacher)
						Services.registro().comprobarCredencialesIntranet(new AdminCallback(InicioActivity.this));
					else
					{
						final Intent intentMostrarCrearCuenta = new Intent();
						intentMostrarCrearCuenta.setClass(InicioActivity.this, SoyProfesor.class);
						startActivityForResult(intentMostrarCrearCuenta, 300);
					}
				}
				catch (Exception ex)
				{
					Services.logger().registrarExcepcion(ex);
				}
			}
		};

		// Con provincia asignada se muestra su nombre en el botón de administrar,
		// salvo que lleve la marca "-_-_-"
		final String province = userData.nombreCentro;
		// Example: "Colegio A" sets that text and isTeacher true; "Colegio A-_-_-" keeps the old
		// text but isTeacher is still true; null or "" gives false. Text set on an earlier pass is
		// not reset here.
		if (province != null && ! province.equals(""))
		{
			if (! userData.nombreCentro.contains("-_-_-"))
				botonAdministrar.setText(userData.nombreCentro);
			isTeacher = true;
		}
		else
			isTeacher = false;
		botonAdministrar.setVisibility(View.VISIBLE);

		// The marker picks SpecialAdminClickListener instead of adminClickListener, whatever
		// isTeacher is.
		if (userData.nombreCentro != null && userData.nombreCentro.contains("-_-_-"))
			botonAdministrar.setOnClickListener(new SpecialAdminClickListener(InicioActivity.this));
		else
			botonAdministrar.setOnClickListener(adminClickListener);

		botonChats.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("FROM", "inicio");

				intent.setClass(InicioActivity.this, ContactosActivity.class);
				analytics.logEvent("menu_chat", null);
				startActivity(intent);
			}
		});
		botonServicios.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				analytics.logEvent("menu_services", null);
				// Below API 23 permissions are granted at install, so the page opens directly.
				if (Build.VERSION.SDK_INT >= 23)
					if (ContextCompat.checkSelfPermission(InicioActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					{
						// No tiene permiso para ubicación
						if (ActivityCompat.shouldShowRequestPermissionRationale(InicioActivity.this,
							Manifest.permission.ACCESS_FINE_LOCATION))
						{
							AlertDialog.Builder dialogplanoSalida = new AlertDialog.Builder(InicioActivity.this);
							dialogplanoSalida.setTitle(R.string.tituloAccesoUbicacion);
							dialogplanoSalida.setMessage(R.string.explicacionAccesoUbicacion);
							dialogplanoSalida.setPositiveButton(android.R.string.ok, null);
							dialogplanoSalida.setOnDismissListener(new LocationDismissListener(InicioActivity.this))
								.create()
								.show();
						}
						else
							// 104: petición del permiso de ubicación
							ActivityCompat.requestPermissions(InicioActivity.this,
								new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
								104);
					}
					else
					{
						ElegirWebActivity.open(InicioActivity.this, 0, 1);
					}
				else
					ElegirWebActivity.open(InicioActivity.this, 0, 1);
			}
		});
		botonPerfil.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				analytics.logEvent("menu_settings", null);
				final Intent intent = new Intent();
				intent.setClass(InicioActivity.this, Ajustes.class);
				startActivity(intent);
			}
		});

		final RelativeLayout rlActivities = (RelativeLayout) findViewById(R.id.lyActivities);

		activitiesButton.setCompoundDrawablesWithIntrinsicBounds(
			AppCompatResources.getDrawable(this, R.drawable.ic_activities),
			null,
			null,
			null);
		// rlActivities is looked up but not used on this pass.
		activitiesButton.setOnClickListener(new ActivitiesClickListener(this));
	}

	/**
	 * Abre la URL de ayuda
	 */
	public final void openHelp(String helpUrl)
	{
		// Up to API 21 the help page opens in a Custom Tab. Newer versions open the Ayuda
		// activity with the URL.
		if (Build.VERSION.SDK_INT <= 21)
		{
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

			builder.setToolbarColor(getResources().getColor(R.color.colorPrincipal));
			CustomTabsIntent customTabsIntent = builder.build();

			customTabsIntent.launchUrl(this, Uri.parse(helpUrl));
		}
		else
		{
			Ayuda.Show(this, helpUrl);
		}
	}

	@Override
	public final void onBackPressed()
	{
		// Finishes this activity directly instead of running the default back handling.
		this.finish();
	}

	@Override
	public final void onActivityResult(int requestCode,
		int resultCode,
		Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 1:
				// Only a successful result with data is passed to the restore.
				if (resultCode == Activity.RESULT_OK && data != null)
					BackupActivity.handleRestore(data, this, this);
				break;
			case 200:
				// Result 1 marks the latest terms as accepted and stores the profile. Any other
				// result closes this activity.
				if (resultCode == 1)
				{
					Services.registro().aceptarUltimasCondiciones();
				}
				else
					this.finish();
				break;
			case 300:
				// Runs whatever the result code, so the credential check follows every return from
				// SoyProfesor.
				Services.registro().comprobarCredencialesIntranet(new AuthTokenListener(this, 4));
				break;
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		// 104: petición del permiso de ubicación
		if (requestCode != 104)
			return;

		// An empty grant array counts as a denial.
		final boolean hasLocationPermission =
			grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (hasLocationPermission)
		{
			ElegirWebActivity.open(InicioActivity.this, 0, 1);
		}
		// Si ya no se puede volver a pedir el permiso avisa de que es necesario
		else if (Build.VERSION.SDK_INT >= 23
			&& permissions.length > 0 && ! shouldShowRequestPermissionRationale(permissions[0]))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.aviso)
				.setMessage(R.string.avisoPermisoUbicacion)
				.setPositiveButton(R.string.botonAvisoPermisos, new ChoiceClickListener(this, 0));
			builder.create().show();
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		setupButtons();
		// Restarts the refresh only when no timer runs and the terms field is zero; after onStart
		// the timer normally already exists, so this is skipped.
		if (refresher.timer == null && userData.condicionesAceptadas == 0)
		{
			refresher.start();
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		// Starts the refresh whenever no timer runs, with no network or terms test.
		if (refresher.timer == null)
		{
			refresher.start();
		}

		final Button botonChats = (Button) findViewById(R.id.botonChats);
		// The listener is installed while the activity is visible and cleared in onStop, so badge
		// results reach the UI only between those calls. Installing it sends the current count.
		Services.chat().setDelegadoCambioMensajesSinLeer(new InicioCounterCallback(this, botonChats));

		setupButtons();

		// The profile's minimum and current versions are compared against the app version. An
		// obsolete app asks for an immediate update (1), a newer release for a flexible one (0).
		if (Services.login().esVersionObsoleta())
			fetchMessages(1);

		final TextView actualizar = (TextView) findViewById(R.id.nuevaVersion);
		// When no newer version is published, the update link is hidden. Otherwise it stays
		// visible.
		if (Services.login().hayActualizacion())
			fetchMessages(0);
		else
			actualizar.setVisibility(View.GONE);

		// Muestra el aviso de servidor de pruebas
		if (ApplicationService.isTestServer() || ApplicationService.isLazyServer())
		{
			String serverName = "";
			// Example: test server only gives "Atención!! WebService en test"; lazy only gives
			// "Atención!! LazyServer activado"; both give "Atención!! WebService en test,
			// LazyServer activado".
			serverName = (ApplicationService.isTestServer() ? "WebService en test" : "") + serverName;
			StringBuilder aviso = new StringBuilder(serverName);
			String lazy = ApplicationService.isLazyServer() ?
				(serverName.equals("") ? "LazyServer activado" : ", LazyServer activado") :
				"";
			Toast.makeText(this, "Atención!! " + aviso.append(lazy).toString(), Toast.LENGTH_LONG).show();
		}
	}

	public final void fetchMessages(int from)
	{
		// A new update manager and callback are made per call; the failure listener gets 1
		// whatever "from" is.
		final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		final AppUpdateCallback callback = new AppUpdateCallback(this, from, appUpdateManager);
		// Both listeners run on the main thread: the callback starts the update flow, CheckFailureListener
		// reports a failed check.
		appUpdateManager.getAppUpdateInfo()
			.addOnSuccessListener(TaskExecutors.MAIN_THREAD, callback)
			.addOnFailureListener(TaskExecutors.MAIN_THREAD, new CheckFailureListener(1));
	}

	/**
	 * Static and built on the application context, so it needs no running activity; onCreate calls
	 * it once and catches its exceptions.
	 */
	public static void showNovedadesNotification() throws Exception
	{
		final Context context = ApplicationService.context;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "novedades").setSmallIcon(
			R.drawable.ic_launcher_white)
			.setContentTitle(context.getString(R.string.titNovedadesEtiquetas))
			.setContentText(context.getString(R.string.descNovedadesEtiquetas))
			.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.descNovedadesEtiquetas)))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setColor(context.getResources().getColor(R.color.colorPrincipal));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://blog.example/ayuda/etiquetado-mensajes/"));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates
		// it; FLAG_IMMUTABLE keeps it from being altered by the receiver.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			context,
			0,
			intent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel removes the notification once it is tapped.
		builder.setAutoCancel(true);

		// From API 26 a notification needs a channel; creating one whose id already exists keeps
		// its importance, so repeat calls are harmless. The builder priority only matters on older
		// versions.
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Create the NotificationChannel
			String name = "Novedades";
			String description = "Usado para informar de las novedades de la app";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("novedades", name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager2 = context.getSystemService(NotificationManager.class);

			notificationManager2.createNotificationChannel(channel);
			builder.setChannelId("novedades");
		}
		Notification notification = builder.build();
		// Id 0 replaces any earlier notification this app posted with id 0.
		notificationManager.notify(0, notification);
	}

	/**
	 * Receives the unread-message count and shows it on the chats badge on the main thread.
	 */
	public static final class InicioCounterCallback implements IAction<Integer>
	{
		/**
		 * Kept so the posted runnable can reach the activity and the chats button.
		 */
		public final AppCompatActivity activity;
		public final Button badgeButton;

		public InicioCounterCallback(AppCompatActivity activity, Button badgeButton)
		{
			this.activity = activity;
			this.badgeButton = badgeButton;
		}

		@Override
		public void Do(Integer badge)
		{
			// Do may be called off the main thread, so the count is handed to BadgeUpdateRunnable
			// on the UI thread rather than touching the button here.
			activity.runOnUiThread(new BadgeUpdateRunnable(this, badge));
		}
	}

	public final class PeriodicRefresher
	{
		public Timer timer;
		/**
		 * A TimerTask can be scheduled only once, so each refresher owns one task and onStop swaps
		 * in a new refresher rather than restarting this one.
		 */
		public TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The timer runs on its own thread, while setupButtons touches views, which
				// Android allows only on the main thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setupButtons();
					}
				});
			}
		};

		public final void start()
		{
			// Makes calls from onCreate, onStart and onResume no-ops while running; scheduling the
			// same task twice would throw.
			if (timer != null)
				return;

			timer = new Timer();
			// Fixed rate: first run after 1 s, then every 4 s.
			timer.scheduleAtFixedRate(timerTask, 1000, 4000);
		}
	}

	@Override
	public final void onStop()
	{
		super.onStop();

		// Clearing the listener stops badge results reaching this activity.
		Services.chat().setDelegadoCambioMensajesSinLeer(null);
		// The refresh stops while the screen is hidden; onStart starts the new refresher, whose
		// task has never been scheduled.
		refresher.timer.cancel();
		refresher = new PeriodicRefresher();
	}
}
