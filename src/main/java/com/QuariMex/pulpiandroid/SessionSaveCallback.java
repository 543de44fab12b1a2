/*
 * Success and error callback for the login service call started by LoginFlow. On success it fills
 * the profile with the flow's token, centre, username and password, saves it asynchronously,
 * starts contact discovery and opens the contacts screen on the UI thread. On error it shows the
 * wrong-password dialog on the UI thread.
 */
package com.QuariMex.pulpiandroid;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;

/**
 * Stores the login data in the user profile after a login with the hashed password,
 * loads the contacts and finishes the login.
 */
public final class SessionSaveCallback implements IActionEx<Integer> {
    public final LoginFlow flow;

    public SessionSaveCallback(LoginFlow flow) { this.flow = flow; }

    @Override
    public final void Do(Integer sessionId) {
        PerfilModel userProfile = Services.registro().getPerfil();
        userProfile.tokenIntranet = flow.token;
        // The same centre value is stored in both nombreCentro and centroIntranet.
        userProfile.nombreCentro = userProfile.centroIntranet = flow.centre;
        userProfile.userSchool = flow.username;
        userProfile.pwdSchool = flow.password;
        Services.registro().persistePerfilAsync();
        Services.contactos().descubrirContactos(null);
        final LoginActivity activity = flow.parent.requestCallback.listener.activity;
        activity.runOnUiThread(() -> LoginActivity.openContactsFromLogin(activity));
    }

    @Override
    public final void Error(Exception cause) {
        // The error cause is not shown; the user only sees the generic wrong user or password
        // message.
        flow.parent.requestCallback.listener.activity.runOnUiThread(new WrongPasswordRunnable(flow.parent));
    }
}
