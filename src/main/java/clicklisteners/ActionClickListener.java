/*
 * One listener class serves several screens. The type fixed at construction picks a branch in
 * onClick. Branches 7, 11 and 13 cast the activity to LoginActivity or Notificaciones, so those
 * types must only be paired with that screen, or the cast throws ClassCastException. Request codes
 * used with startActivityForResult come back to the calling screen's onActivityResult.
 */
package clicklisteners;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.pulpiandroid.Notificaciones;
import com.QuariMex.pulpiandroid.NotificacionesProblemas;
import com.QuariMex.pulpiandroid.SwitchToggleRunnable;
import com.QuariMex.tokappschool.R;

/**
 * Click listener that runs the action chosen by its case number.
 * 11: Google sign-in from the login screen (result 150).
 * Notification settings: 1 channel problem screen (result 1), 4 system notification settings of
 * the app (result 2), 7 restore the default settings, 8 (NotificacionesProblemas) system settings
 * of the channel (result 1), 9 ringtone picker (result 0), 12 play the default sound, 13 toggle
 * the preview switch, 14 notification help page.
 * Financing offer (OfertaFinancieraAbanca): 10 open the offer page, 15 add an appointment in the calendar.
 */
public class ActionClickListener implements View.OnClickListener {
	public final Activity activity;
	/**
	 * A type with no matching case does nothing, because the switch has no default.
	 */
	public final int type;

	public ActionClickListener(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	public void onClick(View v) {
		switch (type) {
			case 11:
				LoginActivity login = (LoginActivity) activity;
				// The sign-in intent comes from the login screen's own GoogleSignInClient. Request
				// code 150 is where that screen reads the account.
				login.startActivityForResult(login.googleSignInClient.getSignInIntent(), 150);
				break;
			case 1:
				activity.startActivityForResult(new Intent(activity, NotificacionesProblemas.class), 1);
				break;
			case 4:
				// From API 26 the app's notification settings page opens directly. Older versions
				// lack that action, so the app details page opens instead. Both report back with
				// request code 2.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					activity.startActivityForResult(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
							.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()), 2);
				else
					activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + activity.getPackageName())), 2);
				break;
			case 7:
				// Restores the defaults by checking all five switches. Any change listeners on
				// them run just as they would for a user toggle.
				Notificaciones.SettingsViews views = ((Notificaciones) activity).getViews();
				views.notificationSwitch.setChecked(true);
				views.soundSwitch.setChecked(true);
				views.vibrateSwitch.setChecked(true);
				views.previewSwitch.setChecked(true);
				views.soundSelectionSwitch.setChecked(true);
				break;
			case 8:
				// ACTION_CHANNEL_NOTIFICATION_SETTINGS exists from API 26. The channel id must
				// equal the one the app registers its notifications under.
				activity.startActivityForResult(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
						.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
						.putExtra(Settings.EXTRA_CHANNEL_ID, "Canal TokApp"), 1);
				break;
			case 9:
				// The profile's stored sound is preselected in the picker. With no stored sound
				// the existing-URI extra is null.
				String sonido = Services.registro().getPerfil().sonido;
				activity.startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
						.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
						.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sonido != null ? Uri.parse(sonido) : null),
						Notificaciones.DEFAULT_CODE);
				break;
			case 12:
				// Builds an android.resource URI to the sound bundled in res/raw and plays it
				// once.
				RingtoneManager.getRingtone(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.bici_sd)).play();
				break;
			case 13:
				// Called from a click, this is already on the UI thread, so the toggle runs at
				// once.
				activity.runOnUiThread(new SwitchToggleRunnable(((Notificaciones) activity).getViews()));
				break;
			case 14:
				String url = Services.preferences().getUrlAyudaNotificaciones();
				// A missing or empty help URL leaves the click without effect.
				if (url != null && !url.equals(""))
					Ayuda.Show(activity, url);
				break;
			case 10:
				Ayuda.Show(activity, activity.getString(R.string.urlOfertaFinancieraAbanca));
				break;
			case 15:
				// Inserts a calendar event with only its title filled in. The user sets the rest
				// in the calendar app.
				activity.startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
						.putExtra(CalendarContract.Events.TITLE, activity.getString(R.string.tituloCitaAbanca)));
				break;
		}
	}
}
