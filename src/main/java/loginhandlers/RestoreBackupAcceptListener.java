package loginhandlers;

import android.content.DialogInterface;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.DatabaseService;
import com.QuariMex.pulpiandroid.BackupJob;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.tokappschool.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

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
		File backup = BackupJob.getBackupFile(activity);
		int mensaje = R.string.sinCopiaBackup;
		if (backup.exists()) {
			try (InputStream in = new FileInputStream(backup); OutputStream out = new FileOutputStream(activity.getDatabasePath(DatabaseService.DATABASE_NAME))) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				mensaje = R.string.copiaRestaurada;
			} catch (Exception e) {
				Services.logger().registrarExcepcion(e);
				mensaje = R.string.errorRestaurarCopia;
			}
		}
		Toast.makeText(activity, mensaje, Toast.LENGTH_SHORT).show();
		LoginActivity.openContactsFromLogin(activity);
	}
}
