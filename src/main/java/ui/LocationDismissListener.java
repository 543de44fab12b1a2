package ui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * Closing the explanation of the location permission asks for the permission (request 104, the
 * services entry of the home menu).
 */
public final class LocationDismissListener implements DialogInterface.OnDismissListener {
	public final InicioActivity activity;

	public LocationDismissListener(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		ActivityCompat.requestPermissions(activity,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 104);
	}
}
