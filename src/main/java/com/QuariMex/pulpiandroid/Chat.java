package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.QuariMex.Layers.DominioLayer.Modelo.ContactoModel;
import com.QuariMex.tokapp.R;

/**
 * Conversation screen. The chat rows (ChatElementoMensajeModel) run inside it and start the
 * payment screens from it for a result (request 23).
 */
public class Chat extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
    }

    /**
     * Tells the user the state of a payment request: 24 paid, 25 rejected.
     */
    // Conversation opened from the contact list.
    public static ContactoModel contacto;
    // Set when a paid card could not be verified, so the new card was not stored.
    public static boolean verificationFailed;

    public static void mostrarAvisoPagoPagado(Context contexto, int estado) {
        new AlertDialog.Builder(contexto)
                .setMessage(estado == 24 ? R.string.avisoPagoPagado : R.string.avisoPagoRechazado)
                .setPositiveButton(R.string.aceptar, null)
                .show();
    }
}
