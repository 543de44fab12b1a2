package com.QuariMex.pulpiandroid;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;

/**
 * Stores the user id and the login data after a login through the session service
 * and finishes the login.
 */
public final class SessionUpdateCallback implements IAction<Integer> {
    public final LoginFlow flow;

    public SessionUpdateCallback(LoginFlow flow) { this.flow = flow; }

    @Override
    public final void Do(Integer loginResult) {
        // The registration stores the new user id in the profile; any other code than 0 is a failure
        if (loginResult == null || loginResult != 0) {
            flow.parent.requestCallback.listener.activity.runOnUiThread(new WrongPasswordRunnable(flow.parent));
            return;
        }
        PerfilModel userProfile = Services.registro().getPerfil();
        userProfile.tokenIntranet = flow.token;
        userProfile.nombreCentro = userProfile.centroIntranet = flow.centre;
        userProfile.userSchool = flow.username;
        userProfile.pwdSchool = flow.password;
        Services.registro().persistePerfilAsync();
        LoginActivity.sessionStarted = true;
        final LoginActivity activity = flow.parent.requestCallback.listener.activity;
        activity.runOnUiThread(() -> LoginActivity.openContactsFromLogin(activity));
    }

}
