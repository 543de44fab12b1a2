/*
 * Receives the outcome of a phone validation for ValidarTlfFBAccountKitNuevo, where a null
 * exception means success. On success it looks up the user by the profile's phone number and hands
 * the answer to a PasswordResetCallback for that screen. On failure it shows an error alert with a
 * close button. The alert is skipped if the activity is already finishing.
 */
package com.QuariMex.pulpiandroid;

import android.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pontevedra.ValidarTlfFBAccountKitNuevo;
import com.QuariMex.tokappschool.R;

import java.util.Objects;

import listeners.PasswordResetCallback;

public final class TelefonoValidationCallback implements IAction<Exception> {
    public final ValidarTlfFBAccountKitNuevo.AccountKitHolder owner;

    public TelefonoValidationCallback(ValidarTlfFBAccountKitNuevo.AccountKitHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void Do(Exception error) {
        // The progress dialog is closed first so that neither outcome leaves it on screen.
        ApplicationService.cancelDialog(owner.activity._progress);
        if (error == null) {
            ValidarTlfFBAccountKitNuevo screen = owner.activity;
            // The phone comes from the stored profile, not from the error-free result, so the
            // profile must already hold the validated number.
            String phone = Services.registro().getPerfil().telefono;
            PasswordResetCallback callback = new PasswordResetCallback(screen, phone);
            Services.registro().buscarUsuarioPorTelefonoValidado(phone, callback);
        } else {
            ApplicationService.cancelDialog(owner.activity._progress);
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(owner.activity));
            builder.setTitle(R.string.tituloError);
            builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
            builder.setNeutralButton(R.string.botonCerrar, null);
            // Showing a dialog for a finishing activity can throw, so the alert is only built up
            // and dropped then.
            if (!owner.activity.isFinishing()) {
                builder.show();
            }
        }

    }
}
