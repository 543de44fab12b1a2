/*
 * Handles the confirm tap on the account-deletion screen. It shows a progress dialog and checks
 * the typed password against the current one through the password-recovery service. Only if the
 * password matches does it ask the registration service to delete the profile's account. On
 * success the local storage is wiped and the main activity is started. On failure the default
 * error dialog is shown. Every exit path cancels the same progress dialog, including the
 * wrong-password toast.
 */
package com.QuariMex.pulpiandroid;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.LocalStorage.Factoria.LocalStorageServices;
import com.QuariMex.tokappschool.R;

public final class EliminarCuentaClickListener implements View.OnClickListener {
    public final EliminarCuenta screen;
    public final EliminarCuenta.ConfirmacionViewHolder holder;

    public EliminarCuentaClickListener(EliminarCuenta screen, EliminarCuenta.ConfirmacionViewHolder holder) {
        this.screen = screen;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        final ProgressDialog progressDialog = ApplicationService.createProgressDialog(screen);
        progressDialog.show();
        String password = holder.passwordField.getText().toString();
        // A wrong password returns here before any server call, so nothing is deleted remotely or
        // locally.
        if (!Services.RecuperaPwd().compruebaPwdActual(password)) {
            ApplicationService.cancelDialog(progressDialog);
            Toast.makeText(screen, R.string.textoPwdActualIncorrecta, Toast.LENGTH_LONG).show();
            return;
        }
        // The server answers on a worker thread; the screen is touched on the UI thread.
        IActionEx<Void> callback = new IActionEx<Void>() {
            @Override
            public void Do(Void result) {
                screen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationService.cancelDialog(progressDialog);
                        // Local data is erased only after the server reports success, so a failed
                        // deletion leaves the stored session intact.
                        LocalStorageServices.localStorage().borrarTodo();
                        ApplicationService.startMainActivity(screen);
                    }
                });
            }

            @Override
            public void Error(Exception e) {
                screen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationService.cancelDialog(progressDialog);
                        ApplicationService.showDefaultErrorDialog(screen);
                    }
                });
            }
        };
        // The profile id is sent as its string form; the outcome comes back through the callback
        // built above.
        Services.registro().eliminarCuentaAsync(String.valueOf(Services.registro().getPerfil().id), callback);
    }
}
