package ui;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.Ayuda;
import com.QuariMex.pulpiandroid.InicioActivity;

/**
 * Answer of registro().obtenerUrlBuscarColegio after a new session: a non-empty value opens the
 * school lookup page, without the help page's buttons.
 */
public final class SchoolLookupCallback implements IAction<String> {
	public final InicioActivity activity;

	public SchoolLookupCallback(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void Do(String valor) {
		if (valor == null || valor.equals(""))
			return;
		final String url = Services.registro().componerUrlBurcarColegio(valor);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Ayuda.botones = false;
				activity.openHelp(url);
			}
		});
	}
}
