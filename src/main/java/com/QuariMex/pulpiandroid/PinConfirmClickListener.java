package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import data.CardDatabase;
import db.ProfileRepository;
import locator.ServiceLocator;
import app.payment.AppSettings;
import app.payment.Card;

/**
 * Checks the entered PIN and starts the payment. For the "abanca" and "fiservmx"
 * providers the account id is sent instead of the card number.
 */
public final class PinConfirmClickListener implements View.OnClickListener {
    public final RealizarPago.CardSelectionListener listener;
    public final EditText input;
    public final Dialog dialog;
    public final Card session;
    public final TextView error;

    public PinConfirmClickListener(RealizarPago.CardSelectionListener listener, EditText input,
                                    Dialog dialog, Card session, TextView error) {
        this.listener = listener;
        this.input = input;
        this.dialog = dialog;
        this.session = session;
        this.error = error;
    }

    @Override
    public final void onClick(View v) {
        try {
            if (((AppSettings) ServiceLocator.getSettings()).getPin().equals(input.getText().toString())) {
                dialog.dismiss();
                if (!RealizarPago.providerProfile.bankName.equalsIgnoreCase("abanca")
                    && !RealizarPago.providerProfile.bankName.equalsIgnoreCase("fiservmx")) {
                    new RealizarPago.ProcessPaymentTask(listener.payment.operation, session.token, session.cardNumber, listener.payment, listener.payment).execute(new String[0]);
                } else {
                    new RealizarPago.ProcessPaymentTask(listener.payment.operation, session.token, String.valueOf(((ProfileRepository) CardDatabase.getProfileRepository()).getAccount().accountId), listener.payment, listener.payment).execute(new String[0]);
                }
            } else {
                error.setVisibility(View.VISIBLE);
                input.setText("");
            }
        } catch (Exception e) {
        }
    }
}
