package loginhandlers;

import android.content.DialogInterface;
import android.widget.Toast;

import com.QuariMex.pulpiandroid.BackupActivity;
import com.QuariMex.pulpiandroid.LoginActivity;

/**
 * "OK" in the restore-backup dialog: copies the backup that BackupJob made back over the message
 * database, then the login goes on to the main screen.
 */
public class RestoreBackupAcceptListener implements DialogInterface.OnClickListener {
	public final LoginActivity activity;

	public RestoreBackupAcceptListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Toast.makeText(activity, BackupActivity.restaurar(activity), Toast.LENGTH_SHORT).show();
		LoginActivity.openContactsFromLogin(activity);
	}
}
