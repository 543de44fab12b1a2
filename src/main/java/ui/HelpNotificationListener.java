package ui;

import android.view.View;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * "Ayuda con las notificaciones" button of the home menu: opens the notification help page stored
 * in the settings, when there is one.
 */
public final class HelpNotificationListener implements View.OnClickListener {
	public final InicioActivity activity;

	public HelpNotificationListener(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.analytics.logEvent("menu_help_notifications", null);
		String url = Services.preferences().getUrlAyudaNotificaciones();
		if (url != null && !url.equals(""))
			activity.openHelp(url);
	}
}
