package ui;

import androidx.annotation.NonNull;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure of a background check of the home menu (1 = in-app update check): it is only noted in
 * the debug log, the menu goes on without it.
 */
public final class CheckFailureListener implements OnFailureListener {
	public final int tipo;

	public CheckFailureListener(int tipo) {
		this.tipo = tipo;
	}

	@Override
	public void onFailure(@NonNull Exception e) {
		Services.logger().debug("InicioActivity", "Comprobación " + tipo + " fallida: " + e.getMessage());
	}
}
