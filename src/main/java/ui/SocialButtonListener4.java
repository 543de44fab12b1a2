package ui;

import android.view.View;

import com.QuariMex.pulpiandroid.ElegirWebActivity;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * Social network button 4 of the home menu: opens that network's page for the user's site.
 */
public final class SocialButtonListener4 implements View.OnClickListener {
	public final InicioActivity activity;

	public SocialButtonListener4(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.analytics.logEvent("menu_rs4", null);
		ElegirWebActivity.Abrir(activity, ElegirWebActivity.Destinos.Rs4);
	}
}
