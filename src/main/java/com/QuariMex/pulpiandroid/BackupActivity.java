package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.DatabaseService;
import com.QuariMex.tokappschool.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backups of the message database: BackupJob copies it to BackupJob.getBackupFile every
 * getBackupOption() hours; a restore copies that file back over the database.
 */
public class BackupActivity
{
	/** Hours between backups when the user turns them on from the home menu. */
	public static final int HORAS_POR_DEFECTO = 24;

	/** Backups are on when a period is chosen and the backup folder can be reached. */
	public static boolean isBackupEnabled(Context context)
	{
		return Services.preferences().getBackupOption() > 0 && context.getExternalFilesDir("backup") != null;
	}

	/** Turns backups on with the default period and schedules them. */
	public static void requestBackupEnable(Activity activity)
	{
		if (activity.getExternalFilesDir("backup") == null)
		{
			Toast.makeText(activity, R.string.sinAlmacenamientoBackup, Toast.LENGTH_LONG).show();
			return;
		}
		Services.preferences().setBackupOption(HORAS_POR_DEFECTO);
		ApplicationService.scheduleBackupJob();
	}

	/** Restores the last backup and tells the user how it went. */
	public static void handleRestore(Intent data, Context context, Activity activity)
	{
		Toast.makeText(activity, restaurar(context), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies the backup back over the message database; returns the message for the user.
	 */
	public static int restaurar(Context context)
	{
		File backup = BackupJob.getBackupFile(context);
		if (!backup.exists())
			return R.string.sinCopiaBackup;
		try (InputStream in = new FileInputStream(backup); OutputStream out = new FileOutputStream(context.getDatabasePath(DatabaseService.DATABASE_NAME)))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return R.string.copiaRestaurada;
		}
		catch (Exception e)
		{
			Services.logger().registrarExcepcion(e);
			return R.string.errorRestaurarCopia;
		}
	}
}
