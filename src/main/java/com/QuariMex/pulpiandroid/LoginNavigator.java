/*
 * Runs on the UI thread after a successful login and picks the next step from the stored profile.
 * A profile with neither phone nor email goes to ValidarEmail, and the login screen is finished.
 * Otherwise the progress dialog closes, contact discovery starts, the terms task runs if
 * condicionesAceptadas is 0, and the backup dialog is shown.
 */
package com.QuariMex.pulpiandroid;

import android.content.Intent;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.TransversalLayer.Log.Contrato.ILoggerService;

public final class LoginNavigator implements Runnable {
    public final LoginClickListener.LoginRequestCallback parent;

    public LoginNavigator(LoginClickListener.LoginRequestCallback requestCallback) {
        this.parent = requestCallback;
    }

    @Override
    public void run() {
        PerfilModel profile = Services.registro().getPerfil();
        String telefono = profile.telefono;
        // Both checks treat null and empty alike. A profile with an empty phone but an email set
        // takes the normal path.
        if (telefono == null || telefono.equals("")) {
            String email = profile.mail;
            if (email == null || email.equals("")) {
                ApplicationService.cancelDialog(this.parent.listener.activity.progressDialog);
                LoginActivity esteActivity = this.parent.listener.activity;
                Intent intent = new Intent(esteActivity, ValidarEmail.class);
                // The static signInInProgress flag is set before the new screen starts. finish
                // then removes the login screen from the back stack.
                LoginActivity.signInInProgress = true;
                esteActivity.startActivity(intent);
                esteActivity.finish();
                return;
            }
        }
        ApplicationService.cancelDialog(this.parent.listener.activity.progressDialog);
        Services.contactos().descubrirContactos(null);
        // A failure while checking terms or starting the terms task is only logged, so the backup
        // dialog still appears.
        try {
            if (Services.registro().getPerfil().condicionesAceptadas == 0) {
                new CondicionesLegales.TermsTask().execute(new String[0]);
            }
        } catch (Exception e) {
            ILoggerService loggerProvider = Services.logger();
            loggerProvider.registrarExcepcion(e);
        }
        LoginActivity.showBackupDialog(this.parent.listener.activity);
    }
}
