/*
 * Finishes a token login started by LoginAccountCallback. On success it stores the intranet token,
 * centre, user name and password in the profile, persists the profile, starts contact discovery
 * and opens contacts on the UI thread. On error it closes the progress dialog and shows a wrong
 * user or password message.
 */
package com.QuariMex.pulpiandroid;

import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Contrato.IContactosService;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

public final class LoginCredentialsCallback implements IActionEx<Integer> {
    /**
     * Link back through the callback chain, used only to reach the LoginActivity.
     */
    public final LoginClickListener.LoginRequestCallback.LoginAccountCallback parent;
    public final String intranetToken;
    public final String centre;
    public final String userName;
    public final String password;

    public LoginCredentialsCallback(LoginClickListener.LoginRequestCallback.LoginAccountCallback accountCallback, String intranetToken, String centre, String userName, String password) {
        this.parent = accountCallback;
        this.intranetToken = intranetToken;
        this.centre = centre;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void Do(Integer result) {

        PerfilModel profile = Services.registro().getPerfil();
        profile.tokenIntranet = this.intranetToken;
        // The same centre value fills both nombreCentro and centroIntranet.
        profile.nombreCentro = profile.centroIntranet = this.centre;
        profile.userSchool = this.userName;
        profile.pwdSchool = this.password;
        // The profile fields are set before the async persist starts, so the save includes them.
        Services.registro().persistePerfilAsync();
        IContactosService contactService = Services.contactos();
        contactService.descubrirContactos(null);
        final LoginActivity activity = this.parent.requestCallback.listener.activity;
        // Navigation is posted to the UI thread, since the activity must be driven from there.
        activity.runOnUiThread(() -> LoginActivity.openContactsFromLogin(activity));
    }

    @Override
    public void Error(Exception exception) {
        this.parent.requestCallback.listener.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog shown by LoginClickListener.onClick is closed before the
                // error dialog appears.
                ApplicationService.cancelDialog(LoginCredentialsCallback.this.parent.requestCallback.listener.activity.progressDialog);
                Context context = LoginCredentialsCallback.this.parent.requestCallback.listener.activity;
                ApplicationService.showErrorDialog(context, context.getString(R.string.errorUsuarioPwdIncorrecto));
            }
        });
    }
}
