/*
 * Handles the result of the phone validation step on a ValidarTlfFBAccountKitNuevo screen, and
 * first closes that activity's progress dialog. A null error means success: the user is looked up
 * by the validated phone stored in the profile, and the answer goes to a PasswordResetCallback.
 * Any error instead shows a dialog with an error title and message and a single close button.
 */
package com.QuariMex.pulpiandroid;

import android.app.AlertDialog;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.pontevedra.ValidarTlfFBAccountKitNuevo;
import com.QuariMex.tokappschool.R;
import listeners.PasswordResetCallback;

import java.util.Objects;

public final class AccountKitResultCallback implements IAction<Exception> {
    public final ValidarTlfFBAccountKitNuevo.AccountKitHolder holder;

    public AccountKitResultCallback(ValidarTlfFBAccountKitNuevo.AccountKitHolder holder) {
        this.holder = holder;
    }

    @Override
    public void Do(Exception accountKitError) {
        ApplicationService.cancelDialog(this.holder.activity._progress);
        if (accountKitError == null) {
            ValidarTlfFBAccountKitNuevo esteActivity = this.holder.activity;
            String phone = Services.registro().getPerfil().telefono;
            // The phone is read from the stored profile, not from the argument. The same activity
            // and phone are handed to PasswordResetCallback, which receives the lookup's answer.
            Services.registro().buscarUsuarioPorTelefonoValidado(phone, new PasswordResetCallback(esteActivity, phone));
        } else {
            ApplicationService.cancelDialog(this.holder.activity._progress);
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(this.holder.activity));
            builder.setTitle(R.string.tituloError);
            builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
            builder.setNeutralButton(R.string.botonCerrar, null);
            // Android can fail to show a dialog on an activity that is finishing. The dialog is
            // therefore built in every case but shown only while the activity is still alive.
            if (!this.holder.activity.isFinishing()) {

                builder.show();
            }
        }
    }
}
