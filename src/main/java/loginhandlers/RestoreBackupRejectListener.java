package loginhandlers;

import android.content.DialogInterface;

import com.QuariMex.pulpiandroid.LoginActivity;

/**
 * "No" in the restore-backup dialog: the login goes on to the main screen.
 */
public class RestoreBackupRejectListener implements DialogInterface.OnClickListener {
	public final LoginActivity activity;

	public RestoreBackupRejectListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LoginActivity.openContactsFromLogin(activity);
	}
}
