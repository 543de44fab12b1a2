package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertController;

import com.QuariMex.tokappschool.R;

import data.CardDatabase;
import locator.ServiceLocator;
import app.payment.AppSettings;

/**
 * Asks for confirmation to reset the PIN. On confirmation the stored cards and the PIN
 * are cleared and the payment screen is opened again; cancelling shows the PIN dialog again.
 */
public final class ForgotPinClickListener implements View.OnClickListener {
    public final RealizarPago.CardSelectionListener listener;
    public final Dialog dialog;

    public ForgotPinClickListener(RealizarPago.CardSelectionListener listener, Dialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Dialog oldDialog = dialog;
        oldDialog.cancel();
        androidx.appcompat.app.d.a_2 b = new androidx.appcompat.app.d.a_2(listener.payment.activity, R.style.AppThemeDialogs);
        b.a.c = android.R.drawable.ic_dialog_alert;
        b.a.e = listener.payment.getResources().getString(R.string.forgoPINCode);
        b.a.g = listener.payment.getResources().getString(R.string.textoConfirmacionOlvideMiPin);
        b.d("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    CardDatabase.getCardRepository().clearCards();
                    ((AppSettings) ServiceLocator.getSettings()).setPin("");
                    listener.payment.finish();
                    Intent intent = new Intent(listener.payment, RealizarPago.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("importe", listener.payment.amount);
                    bundle.putString("operacion", listener.payment.operation);
                    intent.putExtras(bundle);
                    listener.payment.startActivity(intent);
                } catch (Exception e) {
                    androidx.appcompat.app.d.a_2 b2 = new androidx.appcompat.app.d.a_2(listener.payment.activity, R.style.AppThemeDialogs);
                    b2.a.c = android.R.drawable.ic_dialog_alert;
                    b2.a.e = listener.payment.getResources().getString(R.string.tituloDialogoError);
                    b2.a.g = listener.payment.getResources().getString(R.string.olvideMiPinError);
                    b2.d(listener.payment.getResources().getString(R.string.aceptar), null);
                    b2.e();
                }
            }
        });
        ReshowDialogListener reshowListener = new ReshowDialogListener(oldDialog);
        AlertController.b_2 params = b.a;
        params.j = "No";
        params.k = reshowListener;
        b.e();
    }
}
