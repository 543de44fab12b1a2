package ui;

import android.view.View;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * "Actividades" button of the home menu: opens the web page of the user's centre.
 */
public final class ActivitiesClickListener implements View.OnClickListener {
	public final InicioActivity activity;

	public ActivitiesClickListener(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.analytics.logEvent("menu_activities");
		Services.Utilidades().getUrlCentro(new IAction<String>() {
			@Override
			public void Do(final String url) {
				if (url == null || url.equals(""))
					return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.openHelp(url);
					}
				});
			}
		});
	}
}
