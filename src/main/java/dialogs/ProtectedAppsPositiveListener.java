package dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

/**
 * Positive button of the protected-apps prompt: opens the system's protected-apps screen, where the
 * user lets the app run in the background, and stops asking.
 */
public final class ProtectedAppsPositiveListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ApplicationService.context.startActivity(intent);
		Services.preferences().setSaltarMensajeHuawei(true);
	}
}
