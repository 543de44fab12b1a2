/*
 * Worker that copies the message database file byte for byte to the backup folder. getBackupFile
 * gives the one fixed path that this job and a restore both use, so each run overwrites the
 * previous copy.
 */
package com.QuariMex.pulpiandroid;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Implementacion.DatabaseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Periodic "backup_job" scheduled by ApplicationService.scheduleBackupJob: copies the message
 * database to the app's backup folder, from which a restore copies it back.
 */
public class BackupJob extends Worker
{
	public BackupJob(@NonNull Context context, @NonNull WorkerParameters params)
	{
		super(context, params);
	}

	public static File getBackupFile(Context context)
	{
		return new File(context.getExternalFilesDir("backup"), DatabaseService.DATABASE_NAME);
	}

	@NonNull
	@Override
	public Result doWork()
	{
		File db = getApplicationContext().getDatabasePath(DatabaseService.DATABASE_NAME);
		File backup = getBackupFile(getApplicationContext());
		// Creates the backup folder first, because FileOutputStream fails if the parent directory
		// does not exist.
		backup.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(db); OutputStream out = new FileOutputStream(backup))
		{
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, so the loop writes 8 KB chunks until the whole
			// file is copied.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return Result.success();
		}
		catch (Exception ex)
		{
			Services.logger().registrarExcepcion(ex);
			// A failed copy is logged and WorkManager is asked to run the work again later.
			return Result.retry();
		}
	}
}
