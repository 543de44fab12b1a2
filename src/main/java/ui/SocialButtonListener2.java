package ui;

import android.view.View;

import com.QuariMex.pulpiandroid.ElegirWebActivity;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * Social network button 2 of the home menu: opens that network's page for the user's site.
 */
public final class SocialButtonListener2 implements View.OnClickListener {
	public final InicioActivity activity;

	public SocialButtonListener2(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.analytics.logEvent("menu_rs2", null);
		ElegirWebActivity.Abrir(activity, ElegirWebActivity.Destinos.Rs2);
	}
}
