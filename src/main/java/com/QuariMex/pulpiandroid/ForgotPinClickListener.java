/*
 * Click handler for the forgot-PIN option of the PIN dialog. It cancels the PIN dialog and asks
 * for confirmation. Yes deletes every stored card, blanks the stored payment code, finishes the
 * payment screen and starts a new one with the same amount and operation, while No shows the same
 * PIN dialog again through ReshowDialogListener. A failure during the reset shows an error dialog
 * instead.
 */
package com.QuariMex.pulpiandroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.tokappschool.R;

/**
 * Asks for confirmation to reset the PIN. On confirmation the stored cards and the PIN
 * are cleared and the payment screen is opened again; cancelling shows the PIN dialog again.
 */
public final class ForgotPinClickListener implements View.OnClickListener {
    public final CardSelectionListener listener;
    public final Dialog dialog;

    public ForgotPinClickListener(CardSelectionListener listener, Dialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Closed before the confirmation appears; the No button reopens this same dialog instance.
        dialog.cancel();
        AlertDialog.Builder b = new AlertDialog.Builder(listener.owner.activity, R.style.AppThemeDialogs);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(listener.owner.getResources().getString(R.string.forgoPINCode));
        b.setMessage(listener.owner.getResources().getString(R.string.textoConfirmacionOlvideMiPin));
        // The button labels are fixed strings rather than string resources.
        b.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    LocalStorageServices.DatabaseService().eliminarTodasTarjetas();
                    Services.preferences().setCodigoPago("");
                    // The current payment screen is finished before the new one starts, and the
                    // new one receives the same amount and operation under the keys "importe" and
                    // "operacion".
                    listener.owner.finish();
                    Intent intent = new Intent(listener.owner, RealizarPago.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("importe", listener.owner.amount);
                    bundle.putString("operacion", listener.owner.operation);
                    intent.putExtras(bundle);
                    listener.owner.startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder b2 = new AlertDialog.Builder(listener.owner.activity, R.style.AppThemeDialogs);
                    b2.setIcon(android.R.drawable.ic_dialog_alert);
                    b2.setTitle(listener.owner.getResources().getString(R.string.tituloDialogoError));
                    b2.setMessage(listener.owner.getResources().getString(R.string.olvideMiPinError));
                    b2.setPositiveButton(listener.owner.getResources().getString(R.string.aceptar), null);
                    b2.show();
                }
            }
        });
        ReshowDialogListener reshowListener = new ReshowDialogListener(dialog);
        b.setNegativeButton("No", reshowListener);
        b.show();
    }
}
