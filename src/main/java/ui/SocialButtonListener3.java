package ui;

import android.view.View;

import com.QuariMex.pulpiandroid.ElegirWebActivity;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * Social network button 3 of the home menu: opens that network's page for the user's site.
 */
public final class SocialButtonListener3 implements View.OnClickListener {
	public final InicioActivity activity;

	public SocialButtonListener3(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.analytics.logEvent("menu_rs3", null);
		ElegirWebActivity.Abrir(activity, ElegirWebActivity.Destinos.Rs3);
	}
}
