package dialogs;

import android.widget.CompoundButton;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;

/**
 * "No mostrar de nuevo" box of the protected-apps prompt: stores whether to skip the prompt.
 */
public final class NoShowCheckedListener implements CompoundButton.OnCheckedChangeListener {
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Services.preferences().setSaltarMensajeHuawei(isChecked);
	}
}
