package ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.BackupActivity;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * Positive buttons of the home menu's dialogs. 0: the location permission can no longer be asked
 * for, so the app's system settings open. 1: the user enables backups ("activadas" = 1), which are
 * scheduled, or requested when they are not enabled yet.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
	public final InicioActivity activity;
	public final int opcion;

	public ChoiceClickListener(InicioActivity activity, int opcion) {
		this.activity = activity;
		this.opcion = opcion;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (opcion == 0) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", activity.getPackageName(), null));
			activity.startActivity(intent);
			return;
		}
		Services.preferences().getEditor(Services.preferences().getPreferencesName()).putInt("activadas", 1).apply();
		if (BackupActivity.isBackupEnabled(activity))
			ApplicationService.scheduleBackupJob();
		else
			BackupActivity.requestBackupEnable(activity);
	}
}
