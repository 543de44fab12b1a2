/*
 * Application class that, at startup, stores the application context in a static field and sets up
 * analytics, then serves the rest of the app through static helpers that read that field. Server
 * and image URLs come from saved preferences when those hold a base address, otherwise from
 * manifest meta-data picked by the test-server flag, and several lookups are cached in static
 * fields where null means not read yet. Other helpers map exceptions to messages, show dialogs,
 * check connectivity, schedule the periodic backup work and start the first data load. Helpers
 * that need the context work only after onCreate has run.
 */
package com.QuariMex.Layers.FisicoLayer.Android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import analytics.TrackerConfig;

import base.BaseApplication;

import com.QuariMex.Layers.DominioLayer.Exception.RegistroMailOcupadoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNickOcupadoException;
import com.QuariMex.Layers.DominioLayer.Exception.RegistroNombreIncorrectoException;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMErrorDesconocidoException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoHayRedException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMNoPresenteException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMRequierePINException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SIMRequierePUKException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSNoEntregadoException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSNullPDUException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSSinSenalException;
import com.QuariMex.Layers.FisicoLayer.Phone.Exception.SMSSinServicioException;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.flavors.applicationFlavor;
import com.QuariMex.pulpiandroid.BackupJob;
import com.QuariMex.pulpiandroid.MainActivity;
import com.QuariMex.pulpiandroid.SplashScreen;
import com.QuariMex.tokapp.BuildConfig;
import com.QuariMex.tokappschool.R;

import common.AnalyticsTrackers;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ApplicationService extends BaseApplication
{
	/**
	 * Set in onCreate and used by every helper that needs resources, the package manager or system
	 * services; null until then.
	 */
	public static Context context;
	/**
	 * Cached manifest flags where null means not read yet; once set, they are not read again for
	 * the life of the process.
	 */
	public static Boolean testServer;
	public static Boolean lazyServer;
	public static Boolean cachedFlag;
	public static String serverUrl;
	public static String apiUrl;
	public static String mobileUrl;
	public static String imagenesGeopositionUrl;
	public static String thumbGeopositionUrl;
	public static String sectorImagesUrl;
	public static String googleMapsApiServer;
	public static String profesorInfoUrl;
	public TrackerConfig tracker;

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			Locale.getDefault();

			Context appContext = getApplicationContext();
			if(appContext != null)
			{
				ApplicationService.context = appContext;
			}
			Context trackerContext = getApplicationContext();
			// The tracker singleton may be created only once per process; a second call throws,
			// the catch below logs it, and the tracker setup after it is skipped.
			synchronized (AnalyticsTrackers.class)
			{
				if(AnalyticsTrackers.instance != null)
				{
					throw new IllegalStateException("Extra call to initialize analytics trackers");
				}
				AnalyticsTrackers.instance = new AnalyticsTrackers(trackerContext, 0);
			}

			tracker = new TrackerConfig(R.xml.app_tracker, 3);

		}
		catch (Exception ex)
		{
						// Any startup failure is logged rather than thrown, so the application
						// still starts.
						Services.logger().registrarExcepcion(ex);
		}
	}

	/**
	 * Reports offline when there is no context, no connectivity service or no active network, or
	 * when that network is neither connected nor connecting.
	 */
	public static boolean isOffline()
	{
		if(ApplicationService.context == null)
		{
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) ApplicationService.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		return !(networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	/**
	 * Cancels only a dialog that is still showing, and swallows any error that cancel throws.
	 */
	public static void cancelDialog(ProgressDialog progresDialog)
	{
		if((progresDialog != null) && (progresDialog.isShowing()))
		{
			try
			{
				progresDialog.cancel();
			}
			catch (Exception exc)
			{
			}
		}
	}

	public static Drawable GetDrawable(int id)
	{
		return ContextCompat.getDrawable(ApplicationService.context, id);
	}

	/**
	 * Maps known SIM, SMS and registration exceptions to localized text, and the first matching
	 * check wins. Anything else, including null, falls back to the server-communication message.
	 * Needs the context to be set.
	 */
	public static String getErrorMessage(Exception exc)
	{
		if(exc instanceof SIMNoPresenteException)
		{
			return context.getString(R.string.ErrorSIMNoPresente);
		}
		if(exc instanceof SIMNoHayRedException)
		{
			return context.getString(R.string.ErrorSIMNoHayRed);
		}
		if(exc instanceof SIMRequierePINException)
		{
			return context.getString(R.string.ErrorSIMRequierePIN);
		}
		if(exc instanceof SIMRequierePUKException)
		{
			return context.getString(R.string.ErrorSIMRequierePUK);
		}
		if(exc instanceof SIMErrorDesconocidoException)
		{
			return context.getString(R.string.ErrorSIMDesconocido);
		}
		if(exc instanceof SMSNoEntregadoException)
		{
			return context.getString(R.string.errorSMSNoEntregado);
		}
		if(exc instanceof SMSNullPDUException)
		{
			return context.getString(R.string.errorSMSNullPDU);
		}
		// No service and no signal share one message.
		if(exc instanceof SMSSinServicioException || exc instanceof SMSSinSenalException)
		{
			return context.getString(R.string.errorSMSSinSenal);
		}
		if(exc instanceof RegistroNickOcupadoException)
		{
			return context.getString(R.string.errorNickOcupado);
		}
		if(exc instanceof RegistroNickIncorrectoException)
		{
			return context.getString(R.string.errorNickIncorrecto);
		}
		if(exc instanceof RegistroNombreIncorrectoException)
		{
			return context.getString(R.string.errorNombreIncorrecto);
		}
		if(exc instanceof RegistroMailOcupadoException)
		{
			return context.getString(R.string.errorEmailOcupado);
		}
		return context.getString(R.string.errorComunicacionServidor);
	}

	/**
	 * Reads the manifest key for the test or production server once and caches it. A missing
	 * package caches an empty string, so later calls return "" without retrying. Throws when
	 * called before the context exists.
	 */
	public static String getProfesorInfoUrl() throws Exception
	{
		if(profesorInfoUrl == null)
		{
			if(ApplicationService.context == null)
			{
				throw new Exception("Contexto no instanciado.");
			}

			try
			{
				profesorInfoUrl = ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(isTestServer() ? "SoyProfesorInfoUrlTest" : "SoyProfesorInfoUrl");
			}
			catch (NameNotFoundException nnfe)
			{
				profesorInfoUrl = "";
								Services.logger().registrarExcepcion(nnfe);
			}
		}
		return profesorInfoUrl;
	}

	/**
	 * Shows a titled error dialog with a single close button that only dismisses it; a failure to
	 * show is logged instead of thrown.
	 */
	public static void showErrorDialog(Context context, String errorMessage)
	{
		try
		{
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.tituloError))
					.setMessage(errorMessage)
					.setPositiveButton(context.getString(R.string.botonCerrar), null)
					.show();
		}
		catch (Exception ex)
		{
						Services.logger().registrarExcepcion(ex);
		}
	}

	/**
	 * Same as showErrorDialog, but with the app's generic error text.
	 */
	public static void showDefaultErrorDialog(Context context)
	{
		try
		{
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.tituloError)).setMessage(context.getString(R.string.textoError))
					.setNeutralButton(context.getString(R.string.botonCerrar), null).show();
		}
		catch (Exception ex)
		{
						Services.logger().registrarExcepcion(ex);
		}
	}

	/**
	 * Same dialog shape under the app title, for plain information rather than errors.
	 */
	public static void showMessageDialog(Context context, String errorMessage)
	{
		try
		{
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.tituloTokApp)).setMessage(errorMessage)
					.setNeutralButton(context.getString(R.string.botonCerrar), null).show();
		}
		catch (Exception ex)
		{
						Services.logger().registrarExcepcion(ex);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void startMainActivity(Context context)
	{
		// Marks the splash screen as inactive before leaving it.
		SplashScreen.active = false;
		Intent nextScreen = new Intent(context, MainActivity.class);
		// NEW_TASK allows starting from a non-activity context, and CLEAR_TASK together with it
		// drops every screen of the old task, so pressing back on the main screen leaves the app.
		nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(nextScreen);
	}

	public static Context getAppContext()
	{
		return context;
	}

	/**
	 * Example: model "M1" from maker "Maker" gives "M1 (Maker)".
	 */
	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return model + " (" + manufacturer + ")";
	}

	/**
	 * A successful lookup is returned without being stored, so the field stays null and every call
	 * reads the manifest again. Only a missing package stores the empty fallback, which later
	 * calls then return.
	 */
	public static String getGoogleMapsApiServer() throws Exception
	{
		if(googleMapsApiServer == null)
		{
			if(ApplicationService.context == null)
			{
				throw new Exception("Contexto no instanciado.");
			}

			try
			{
				return ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ServerGoogleMapsApi");
			}
			catch (NameNotFoundException ex)
			{
				googleMapsApiServer = "";
								Services.logger().registrarExcepcion(ex);
			}
		}
		return googleMapsApiServer;
	}

	/**
	 * Same pattern: a value read from the manifest is returned without caching, a missing package
	 * caches false, and a missing context gives false without caching.
	 */
	public static boolean isLazyServer()
	{
		if(lazyServer == null)
		{
			if(ApplicationService.context == null)
			{
				return false;
			}

			try
			{
				return ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("LazyServer");
			}
			catch (NameNotFoundException e)
			{
				lazyServer = false;
								Services.logger().registrarExcepcion(e);
			}
		}
		return lazyServer;
	}

	/**
	 * Returns the manifest versionName, or "0.0.1" when the package info can't be found.
	 */
	public static String getAppVersion()
	{
		try
		{
			PackageInfo pInfo = ApplicationService.context.getPackageManager()
					.getPackageInfo(ApplicationService.context.getPackageName(), 0);
			return pInfo.versionName;
		}
		catch (NameNotFoundException nnfe)
		{
						Services.logger().registrarExcepcion(nnfe);
		}
		return "0.0.1";
	}

	public static String getServerUrl() throws Exception
	{
		// Rebuilt from settings on every call with "/?" appended, e.g. "X" becomes "X/?". An empty
		// setting falls back to the manifest's server URL.
		serverUrl = null;
		if(serverUrl == null)
		{
			// An empty string here means no base address is saved, which sends the lookup to the
			// manifest.
			String url = Services.preferences().getUrlBaseServicios();
			if(url.equals("")) url = null;
			else url = url + "/?";
			serverUrl = url;
			if(serverUrl == null)
			{
				if(ApplicationService.context == null)
				{
					throw new Exception("Contexto no instanciado.");
				}

				try
				{
					// The manifest value is returned as it is, without the "/?" suffix;
					// isTestServer picks the test or production key.
					return ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(isTestServer() ? "ServerUrlTest" : "ServerUrl");
				}
				catch (NameNotFoundException ex)
				{
					serverUrl = "";
										Services.logger().registrarExcepcion(ex);
				}
			}
		}
		return serverUrl;
	}

	/**
	 * Built from the saved directory base, e.g. "X" becomes "X/Core/Imagenes/#/800", and cached,
	 * so later changes to that preference are not seen in this process. The "#" stays in the
	 * string for callers. With no saved base, the manifest value is returned without caching.
	 */
	public static String getImagenesGeopositionUrl() throws Exception
	{
		if(imagenesGeopositionUrl == null)
		{
			String url = Services.preferences().getUrlBaseDirectorio();
			if(url.equals("")) url = null;
			else url = url + "/Core/Imagenes/#/800";
			imagenesGeopositionUrl = url;
			if(imagenesGeopositionUrl == null)
			{
				if(ApplicationService.context == null)
				{
					throw new Exception("Contexto no instanciado.");
				}

				try
				{
					return ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(isTestServer() ? "ServerUrlImagenesGeopositionTest" : "ServerUrlImagenesGeoposition");
				}
				catch (NameNotFoundException ex)
				{
					imagenesGeopositionUrl = "";
										Services.logger().registrarExcepcion(ex);
				}
			}
		}
		return imagenesGeopositionUrl;
	}

	/**
	 * Same scheme as getImagenesGeopositionUrl, with the "/resources/img/sectores/#" suffix.
	 */
	public static String getSectorImagesUrl() throws Exception
	{
		if(sectorImagesUrl == null)
		{
			String url = Services.preferences().getUrlBaseDirectorio();
			if(url.equals("")) url = null;
			else url = url + "/resources/img/sectores/#";
			sectorImagesUrl = url;
			if(sectorImagesUrl == null)
			{
				if(ApplicationService.context == null)
				{
					throw new Exception("Contexto no instanciado.");
				}

				try
				{
					return ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(isTestServer() ? "ServerUrlImagenesSectorTest" : "ServerUrlImagenesSector");
				}
				catch (NameNotFoundException ex)
				{
					sectorImagesUrl = "";
										Services.logger().registrarExcepcion(ex);
				}
			}
		}
		return sectorImagesUrl;
	}

	/**
	 * Same scheme as getImagenesGeopositionUrl, with the "/Core/Imagenes/#/220" suffix.
	 */
	public static String getThumbGeopositionUrl() throws Exception
	{
		if(thumbGeopositionUrl == null)
		{
			String url = Services.preferences().getUrlBaseDirectorio();
			if(url.equals("")) url = null;
			else url = url + "/Core/Imagenes/#/220";
			thumbGeopositionUrl = url;
			if(thumbGeopositionUrl == null)
			{
				if(ApplicationService.context == null)
				{
					throw new Exception("Contexto no instanciado.");
				}

				try
				{
					return ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(isTestServer() ? "ServerUrlThumbGeopositionTest" : "ServerUrlThumbGeoposition");
				}
				catch (NameNotFoundException ex)
				{
					thumbGeopositionUrl = "";
										Services.logger().registrarExcepcion(ex);
				}
			}
		}
		return thumbGeopositionUrl;
	}

	/**
	 * Read once from the manifest and cached. Without a context it answers false without caching,
	 * so a call after onCreate still reads the real value. The URL getters use this flag to choose
	 * their Test keys.
	 */
	public static boolean isTestServer()
	{
		if(testServer == null)
		{
			if(ApplicationService.context == null)
			{
				return false;
			}

			try
			{
				testServer = ApplicationService.context.getPackageManager().getApplicationInfo(ApplicationService.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("TestServer");
			}
			catch (NameNotFoundException ex)
			{
				testServer = false;
								Services.logger().registrarExcepcion(ex);
			}
		}
		return testServer;
	}

	public static Date getNow()
	{
		Date date = new Date();
		date.setTime(System.currentTimeMillis());
		return date;
	}

	/**
	 * From Android 7, handing a plain file URI to another app throws, so a content URI from this
	 * app's FileProvider is used, with the package name plus ".fileprovider" as authority. Older
	 * versions get a file URI.
	 */
	public static Uri getFileUri(File file)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		return Uri.fromFile(file);
	}

	/**
	 * Compares year, month and day of month in the default time zone and ignores the time. For
	 * example, 10:00 and 23:59 on the same date give true, while the same day number in different
	 * months gives false.
	 */
	public static boolean isSameDay(Date dateNow, Date dateCompare)
	{
		Calendar calNow = Calendar.getInstance();
		calNow.setTime(dateNow);

		Calendar calCom = Calendar.getInstance();
		calCom.setTime(dateCompare);

		int dayDiff = calNow.get(Calendar.DAY_OF_MONTH) - calCom.get(Calendar.DAY_OF_MONTH);
		return (calNow.get(Calendar.YEAR) == calCom.get(Calendar.YEAR) &&
				calNow.get(Calendar.MONTH) == calCom.get(Calendar.MONTH) &&  dayDiff == 0);
	}

	/**
	 * The saved backup option is the repeat interval in hours. For example, 24 runs BackupJob
	 * about every 24 hours while a network is connected; 0 or less cancels the work and records
	 * backup state 0.
	 */
	public static void scheduleBackupJob()
	{
		int selection = Services.preferences().getBackupOption();
		boolean replace = context.getSharedPreferences(Services.preferences().getPreferencesName(), Context.MODE_PRIVATE).getBoolean("backupWorkReplace", true);
		// The stored work is replaced until "backupWorkReplace" is cleared below
		int policy = replace ? 1 : 2;
		boolean schedule = selection > 0;
		if(schedule)
		{
			Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
			PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(BackupJob.class, selection, TimeUnit.HOURS)
					.setConstraints(constraints).addTag("backup_job").build();
			// The unique name keeps at most one "backup_job" enqueued at a time.
			WorkManager.getInstance(context).enqueueUniquePeriodicWork("backup_job",
					policy == 1 ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, workRequest);

			Services.preferences().setBackupState(1);
			Log.d("BackupJob", "Scheduled job");
		}
		else
		{
			WorkManager.getInstance(context).cancelUniqueWork("backup_job");
			Services.preferences().setBackupState(0);
			Log.d("BackupJob", "Canceled job");
		}
		// The flag is cleared on both paths, so only the first call uses REPLACE for as long as
		// the flag stays false.
		SharedPreferences.Editor editor = Services.preferences().getEditor(Services.preferences().getPreferencesName());
		editor.putBoolean("backupWorkReplace",false);
		editor.apply();
	}

	/**
	 * Tries the store app's market link first, and falls back to the web page when no app handles
	 * that link.
	 */
	public static void openPlayStore(Activity activity) {
		String packageName = activity.getPackageName();
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException anfe)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public static void showRatingDialog(Activity activity)
	{
		if(ApplicationService.context == null) return;

		// The counter is reset before the dialog shows, so it restarts whichever option is chosen,
		// including "ask later" or dismissing the dialog.
		Services.preferences().resetValorarContador();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String[] values = {
				activity.getString(R.string.necesitaTrabajo),
				activity.getString(R.string.meEncanta),
				activity.getString(R.string.preguntarMasTarde)
		};

		builder.setTitle(activity.getString(R.string.tituloValorar)).setItems(values, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The index matches the values array: 0 sends feedback by mail, 1 opens the store,
				// and 2 ("ask later") does nothing more.
				switch(which)
				{
					case 0:
					{

						Services.preferences().setValorarValorado();

						// SENDTO with a mailto address limits the handlers to mail apps; the
						// subject includes the app name.
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.asuntoSugerencia, activity.getString(R.string.app_name)));
						emailIntent.setData(Uri.parse("mailto:" + Services.preferences().getMailSugerencias()));
						emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						activity.startActivity(emailIntent);
						break;
					}
					case 1:
					{
						Services.preferences().setValorarValorado();

						openPlayStore(activity);

						break;
					}
					default:
						break;
				}
			}
		});
		builder.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_valorar));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds a cancellable wait dialog and returns it unshown, so the caller decides when to show
	 * it and can close it with cancelDialog.
	 */
	public static ProgressDialog createProgressDialog(Context ctx) {
		ProgressDialog dialog = new ProgressDialog(ctx, R.style.AppThemeCustomDialogs);
		dialog.setCancelable(true);
		dialog.setMessage(ctx.getString(R.string.dialogoEspera));
		return dialog;
	}

	/**
	 * Requests a cache refresh at most once, then starts the initial loads; noData stays true
	 * while no refresh has been requested. On Wi-Fi, a missing globalHash requests the refresh and
	 * the sectors are synced. Otherwise, a missing globalHash still requests it once the profile
	 * is loaded. When a hash is present, the refresh is requested if sectoresSchoolDescargados is
	 * not 1.
	 */
	public static void checkConnectionAndSync(Context ctx)
	{
		// Uses the stored application context, not ctx.
		ConnectivityManager cm = (ConnectivityManager) ApplicationService.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		boolean noData = true;
		// The Wi-Fi sync task runs only on a Wi-Fi connection.
		if ((networkInfo != null) && (networkInfo.isConnected()) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
		{
			if(Services.registro().getPerfil().globalHash == null)
			{
				Services.cache().setActualizarCache();
				noData = false;
			}
			PhoneServices.sectores().sincronizar();
		}
		// Loads the profile when none is held yet, before the checks below read its fields.
		if(Services.registro().getPerfil() == null) Services.registro().getPerfilCargado();
		if (noData)
		{
			if(Services.registro().getPerfil().globalHash == null)
			{
				Services.cache().setActualizarCache();
				noData = false;
			}
		}

		if (noData)
		{
			if(Services.registro().getPerfil().sectoresSchoolDescargados != 1)
				Services.cache().setActualizarCache();
		}
		// The emoticon images are loaded on their own thread, so typed and received emoticons show
		// as images.
		PhoneServices.emoticonos().cargaInicial();
		// Loading starts on a new thread that is not awaited, so this method returns before the
		// sectors are loaded.
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				PhoneServices.sectores().cargaInicial();
			}
		});
		th.start();
	}

	/**
	 * The conversation open on screen, set by the chat screen while it is shown; null when none.
	 */
	public static ContactoModel chatAbierto;

	/**
	 * True while a chat screen has set chatAbierto.
	 */
	public static boolean chatActivo()
	{
		return chatAbierto != null;
	}

	/**
	 * Two conversations match when their ids are equal; the result is false when either side is
	 * null.
	 */
	public static boolean chatActivoCon(ContactoModel contacto)
	{
		return chatAbierto != null && contacto != null && chatAbierto.id == contacto.id;
	}

	public static boolean getDebug()
	{
		return BuildConfig.DEBUG;
	}

	public static boolean School()
	{
		return applicationFlavor.EsSchool;
	}

	public static String HttpAppName()
	{
		// Picks the name from the build flavour: "School" for the school flavour, otherwise
		// "TokApp".
		return School() ? "School" : "TokApp";
	}

	/**
	 * Null passes through. Otherwise tags are dropped, entities decoded and the text trimmed, e.g.
	 * "<b> Hola </b>" gives "Hola".
	 */
	public static String stripHtml(String html)
	{
		if (html == null) return null;
		return android.text.Html.fromHtml(html).toString().trim();
	}

	/**
	 * Language of the flavour for the activity: Galician in Pontevedra, Basque in Navarra.
	 */
	public static void IdiomaEspecial(Activity activity)
	{
		// Changes only the locale, on a copy of the current configuration, and applies it to this
		// activity's resources so that strings loaded afterwards use it.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(new Locale(applicationFlavor.EsPontevedra ? "gl" : "eu", "ES"));
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}
}
