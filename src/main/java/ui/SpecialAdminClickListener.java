package ui;

import android.view.View;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * "Administrar" button for a centre marked "-_-_-": the centre's page opens without the intranet
 * credential check.
 */
public final class SpecialAdminClickListener implements View.OnClickListener {
	public final InicioActivity activity;

	public SpecialAdminClickListener(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.analytics.logEvent("menu_admin");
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
