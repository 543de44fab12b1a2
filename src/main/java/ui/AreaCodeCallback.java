package ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.InicioActivity;
import com.QuariMex.tokappschool.R;

/**
 * Answer of registro().comprobarCodigoArea, on a worker thread: true when the user's country needs
 * an area code and the profile has none. The home menu then asks for it and stores it.
 */
public final class AreaCodeCallback implements IAction<Boolean> {
	public final InicioActivity activity;

	public AreaCodeCallback(InicioActivity activity) {
		this.activity = activity;
	}

	@Override
	public void Do(Boolean pedirCodigo) {
		if (pedirCodigo == null || !pedirCodigo)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText codigo = new EditText(activity);
				codigo.setHint(R.string.hintCodigoAreaLogin);
				new AlertDialog.Builder(activity)
						.setTitle(R.string.tituloPedirCodigoArea)
						.setMessage(R.string.textoPedirCodigoArea)
						.setView(codigo)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String valor = codigo.getText().toString().trim();
								if (valor.equals(""))
									return;
								// setPais stores the profile and sends it to the server.
								new Thread(new Runnable() {
									@Override
									public void run() {
										Services.registro().setPais(Services.registro().getPerfil().pais, valor);
									}
								}).start();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}
}
