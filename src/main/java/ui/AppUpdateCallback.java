package ui;

import android.content.IntentSender;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Answer of the in-app update check of the home menu: when the store offers an update of the
 * requested type (AppUpdateType: 1 immediate, 0 flexible), it starts the store's update flow.
 */
public final class AppUpdateCallback implements OnSuccessListener<AppUpdateInfo> {
	public static final int REQUEST_UPDATE = 530;

	public final InicioActivity activity;
	public final int updateType;
	public final AppUpdateManager manager;

	public AppUpdateCallback(InicioActivity activity, int updateType, AppUpdateManager manager) {
		this.activity = activity;
		this.updateType = updateType;
		this.manager = manager;
	}

	@Override
	public void onSuccess(AppUpdateInfo info) {
		if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || !info.isUpdateTypeAllowed(updateType))
			return;
		try {
			manager.startUpdateFlowForResult(info, updateType, activity, REQUEST_UPDATE);
		} catch (IntentSender.SendIntentException e) {
			Services.logger().registrarExcepcion(e);
		}
	}
}
