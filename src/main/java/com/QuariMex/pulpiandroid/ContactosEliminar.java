package com.QuariMex.pulpiandroid;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.QuariMex.tokapp.R;

import ui.BaseActivity;

/**
 * Confirms deleting a contact or leaving a group. The caller keeps the contact and starts this
 * screen for result (request code 2): result 1 means confirmed, RESULT_CANCELED anything else.
 */
public class ContactosEliminar extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);

        AlertDialog dialogo = new AlertDialog.Builder(this)
                .setMessage(R.string.contactosEliminarPregunta)
                .setPositiveButton(R.string.contactosEliminarSi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(1);
                    }
                })
                .setNegativeButton(R.string.contactosEliminarNo, null)
                .create();
        // Closing the dialog in any way closes the screen with the result set so far.
        dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialogo.show();
    }
}
