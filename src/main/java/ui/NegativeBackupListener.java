package ui;

import android.content.DialogInterface;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * "No" in the home menu's backup question: stores the given value as "activadas", so the menu
 * neither asks again nor schedules backups.
 */
public final class NegativeBackupListener implements DialogInterface.OnClickListener {
	public final InicioActivity activity;
	public final int valor;

	public NegativeBackupListener(InicioActivity activity, int valor) {
		this.activity = activity;
		this.valor = valor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Services.preferences().getEditor(Services.preferences().getPreferencesName()).putInt("activadas", valor).apply();
	}
}
