package ui;

import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * "Administrar" button for a centre marked "-_-_-": the centre's page opens without the intranet
 * credential check.
 */
public final class SpecialAdminClickListener extends ActivitiesClickListener {
	public SpecialAdminClickListener(InicioActivity activity) {
		super(activity, "menu_admin");
	}
}
