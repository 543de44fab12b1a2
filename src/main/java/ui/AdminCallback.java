package ui;

import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;
import com.QuariMex.tokappschool.R;

/**
 * Answer of registro().comprobarCredencialesIntranet for the "Administrar" button, on a worker
 * thread: valid intranet credentials open the centre's web page, otherwise the user is told.
 */
public final class AdminCallback implements IAction<String> {
	public final InicioActivity activity;

	public AdminCallback(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void Do(String respuesta) {
		if (respuesta == null || respuesta.equals("")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.errorCredencialesIntranet, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		Services.Utilidades().getUrlCentro(new IAction<String>() {
			@Override
			public void Do(final String url) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (url != null && !url.equals(""))
							activity.openHelp(url);
						else
							Toast.makeText(activity, R.string.errorCredencialesIntranet, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
}
