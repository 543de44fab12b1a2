package callbacks;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.pulpiandroid.InicioActivity;

import ui.AdminCallback;

/**
 * Intranet credential check after the "I am a teacher" screen (request 300 of the home menu):
 * when the user now has valid credentials, the menu shows the centre and opens its page as the
 * "Administrar" button does; otherwise nothing changes.
 */
public final class AuthTokenListener implements IAction<String> {
	public final InicioActivity activity;
	/** Request whose result started the check (4 = the teacher screen). */
	public final int origen;

	public AuthTokenListener(InicioActivity activity, int origen) {
		this.activity = activity;
		this.origen = origen;
	}

	@Override
	public void Do(String respuesta) {
		if (respuesta == null || respuesta.equals(""))
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setupButtons();
			}
		});
		new AdminCallback(activity).Do(respuesta);
	}
}
