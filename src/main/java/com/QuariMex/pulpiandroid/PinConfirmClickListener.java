/*
 * Click handler of the PIN dialog's confirm button. It compares the entered text with the stored
 * payment code; on a match it dismisses the dialog and starts a ProcessPaymentTask with the
 * operation and the session token, and on a mismatch it shows the error text and empties the
 * input.
 */
package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Phone.Implementacion.TarjetaCredito;

/**
 * Checks the entered PIN and starts the payment. For the "abanca" and "fiservmx"
 * providers, and cards with no gateway, the account id is sent instead of the card number.
 */
public final class PinConfirmClickListener implements View.OnClickListener {
    public final CardSelectionListener listener;
    public final EditText input;
    public final Dialog dialog;
    public final TarjetaCredito session;
    public final TextView error;

    public PinConfirmClickListener(CardSelectionListener listener, EditText input,
                                    Dialog dialog, TarjetaCredito session, TextView error) {
        this.listener = listener;
        this.input = input;
        this.dialog = dialog;
        this.session = session;
        this.error = error;
    }

    @Override
    public final void onClick(View v) {
        try {
            // The comparison is exact, so an input with extra spaces does not match.
            if (Services.preferences().getCodigoPago().equals(input.getText().toString())) {
                dialog.dismiss();
                // A gateway other than abanca or fiservmx, compared without case, sends the
                // session's gateway id; a null gateway, abanca or fiservmx sends the profile id
                // instead, so "ABANCA" takes the else branch.
                if (RealizarPago.provider.gateway != null && !RealizarPago.provider.gateway.equalsIgnoreCase("abanca")
                    && !RealizarPago.provider.gateway.equalsIgnoreCase("fiservmx")) {
                    // The owner fills two of the task's parameters.
                    new RealizarPago.ProcessPaymentTask(listener.owner.operation, session.getToken(), session.getGatewayId(), listener.owner, listener.owner).execute(new String[0]);
                } else {
                    new RealizarPago.ProcessPaymentTask(listener.owner.operation, session.getToken(), String.valueOf(Services.registro().getPerfil().id), listener.owner, listener.owner).execute(new String[0]);
                }
            } else {
                error.setVisibility(View.VISIBLE);
                input.setText("");
            }
        } catch (Exception e) {
        }
    }
}
