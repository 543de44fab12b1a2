package loginhandlers;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.pulpiandroid.MostrarUsuarioEncontradoActivity;
import com.QuariMex.pulpiandroid.RegistrarNuevoUsuarioActivity;

/**
 * Result of looking up the user of the Google e-mail: a found user is shown and goes on to log in
 * with it; otherwise registration starts with that e-mail.
 */
public class GoogleAccountCallback implements IAction<PerfilModel> {
	public final LoginActivity activity;

	public GoogleAccountCallback(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void Do(final PerfilModel perfil) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (perfil != null) {
					MostrarUsuarioEncontradoActivity.Show(activity, perfil, null, LoginActivity.googleEmail);
				} else {
					RegistrarNuevoUsuarioActivity.Show(activity, null, LoginActivity.googleEmail);
				}
				activity.finish();
			}
		});
	}
}
