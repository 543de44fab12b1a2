package loginhandlers;

import android.content.Intent;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pulpiandroid.LoginActivity;
import com.QuariMex.tokappschool.R;

/**
 * Result of looking up the account of the Google e-mail: a found user reopens the login screen
 * with that user, so only the password is asked; otherwise an error is shown.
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
				if (perfil != null && perfil.nick != null && !perfil.nick.equals("")) {
					Intent intent = new Intent(activity, LoginActivity.class);
					intent.putExtra("user", perfil.nick);
					activity.startActivity(intent);
					activity.finish();
				} else {
					ApplicationService.showErrorDialog(activity, activity.getString(R.string.errorCuentaGoogle, LoginActivity.googleEmail));
				}
			}
		});
	}
}
