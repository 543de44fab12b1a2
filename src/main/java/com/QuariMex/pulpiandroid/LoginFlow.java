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
    public final LoginAccountCallback parent;
    public final String username;
    public final String password;
    public final String token;
    public final String importe;

    public LoginFlow(LoginAccountCallback parent, String username, String password, String token, String importe) {
        this.parent = parent;
        this.username = username;
        this.password = password;
        this.token = token;
        this.importe = importe;
    }

    @Override
    public final void Do(Boolean obj) {
        if (obj != null && obj) {
            try {
                ILoginService authService = Services.login();
                String key = username + ".up";
                IUtilidadesService hashService = Services.Utilidades();
                String str2 = password;
                String hashedPassword = hashService.md5(str2);
                SessionSaveCallback callback = new SessionSaveCallback(this);
                authService.Login(key, str2, callback);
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
