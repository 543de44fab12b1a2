/*
 * Receives the result of a password change request. A result of 0, or an error, clears the stored
 * password hash in the profile and saves the profile. The outcome is then shown on the UI thread:
 * through PasswordChangeResultRunnable after a result, or through an inline runnable after an
 * error that closes the progress dialog, re-enables the submit button and shows the wrong-password
 * message.
 */
package com.QuariMex.pulpiandroid;

import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.tokappschool.R;

/**
 * Result of the password change. On failure the stored password hash is cleared
 * before the result is shown.
 */
public final class PasswordChangeCallback implements IActionEx<Integer> {
    public final CambiarPwd.PasswordListener listener;

    public PasswordChangeCallback(CambiarPwd.PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public final void Do(Integer cambiado) {
        // 0 means the current password was rejected; any other value keeps the hash and counts as
        // success.
        if (cambiado.intValue() == 0) {
            PerfilModel user = Services.registro().getPerfil();
            // Without a profile there is nothing to clear or save.
            if (user != null) {
                user.pwdHash = null;
                LocalStorageServices.localStorage().persistePerfil();
            }
        }
        listener.activity.runOnUiThread(new PasswordChangeResultRunnable(this, cambiado));
    }

    @Override
    public final void Error(Exception e) {
        PerfilModel user = Services.registro().getPerfil();
        if (user != null) {
            user.pwdHash = null;
            LocalStorageServices.localStorage().persistePerfil();
        }
        // The error path shows the same wrong-current-password message as a result of 0.
        listener.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationService.cancelDialog(listener.activity.progressDialog);
                listener.activity.binding.submitButton.setEnabled(true);
                Toast.makeText(listener.activity, R.string.textoPwdActualIncorrecta, Toast.LENGTH_LONG).show();
            }
        });
    }
}
