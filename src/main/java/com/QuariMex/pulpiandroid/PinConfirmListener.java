package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;

/**
 * Listener que se llama cuando se introduce un nuevo pin por primera vez.
 *
 */
public final class PinConfirmListener implements View.OnClickListener {
    /**
     * Saves a first PIN once both fields match. The dialog stays open until they do.
     */
    public final EditText pinInput;
    public final EditText confirmInput;
    public final Dialog dialog;
    public final TextView errorView;

    /**
     *
     * @param pinInput Referencia al campo de texto donde se ingresó el pin
     * @param confirmInput Referencia al campo de texto donde se que se pide confirmar el pin
     * @param dialog Diálogo donde se realizan las operaciones
     * @param errorView Vista de texto donde se mostrará cualquier error relacionado a los pins introducidos
     */
    public PinConfirmListener(EditText pinInput, EditText confirmInput, Dialog dialog, TextView errorView) {
        this.pinInput = pinInput;
        this.confirmInput = confirmInput;
        this.dialog = dialog;
        this.errorView = errorView;
    }

    @Override
    public final void onClick(View v) {
        if(!pinInput.getText().toString().isEmpty()){
            try {
                String pin1 = pinInput.getText().toString();
                String pin2 = confirmInput.getText().toString();

                // The comparison ignores case, so entries that differ only in letter case count as
                // matching.
                if (pin1.equalsIgnoreCase(pin2)) {
                    Services.preferences().setCodigoPago(pin1);
                    dialog.dismiss();
                } else {
                    errorView.setText("Los códigos no coinciden");
                    errorView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {}
        }else {
            // An empty first field shows the error view with whatever text it already holds.
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
