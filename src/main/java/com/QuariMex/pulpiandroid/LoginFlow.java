/*
 * Next step of the login once a check reports whether the name is taken. A true value logs in
 * through the login service with the key username plus ".up" and a SessionSaveCallback; false or
 * null instead sends the user data through the web service with that key, the username and the MD5
 * of the password, and a SessionUpdateCallback. Both callbacks read the token, centre, username
 * and password held in this object.
 */
package com.QuariMex.pulpiandroid;

import java.security.NoSuchAlgorithmException;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.ILoginService;
import com.QuariMex.Layers.DominioLayer.Contrato.IUtilidadesService;
import com.QuariMex.Layers.FisicoLayer.WebService.Factoria.WebServiceServices;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.pulpiandroid.LoginClickListener.LoginRequestCallback.LoginAccountCallback;

/**
 * Continues the login: with a true result it logs in with the hashed password,
 * otherwise through the session service.
 */
public final class LoginFlow implements IAction<Boolean> {
    /**
     * Parent login callback, through which the session callbacks reach the login activity.
     */
    public final LoginAccountCallback parent;
    public final String username;
    public final String password;
    public final String token;
    public final String centre;

    public LoginFlow(LoginAccountCallback parent, String username, String password, String token, String centre) {
        this.parent = parent;
        this.username = username;
        this.password = password;
        this.token = token;
        this.centre = centre;
    }

    @Override
    public final void Do(Boolean nickTaken) {
        // Null counts as false, so a missing result takes the web service path.
        if (nickTaken != null && nickTaken) {
            try {
                ILoginService authService = Services.login();
                // The key is the username with ".up" appended, so "ana" gives "ana.up"; the other
                // branch builds the same key.
                String key = username + ".up";
                IUtilidadesService hashService = Services.Utilidades();
                String hashedPassword = hashService.md5(password);
                SessionSaveCallback callback = new SessionSaveCallback(this);
                // The result arrives in SessionSaveCallback, which stores the profile on success
                // or shows the wrong-password error.
                authService.Login(key, password, callback);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                SessionUpdateCallback callback = new SessionUpdateCallback(this);
                WebServiceServices.Web().envioDatosUsuarioAsync(username + ".up", username, Services.Utilidades().md5(password), callback);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
