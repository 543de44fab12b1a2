package com.QuariMex.pulpiandroid;

import java.security.NoSuchAlgorithmException;

import impl.AuthManager;
import impl.HashManager;
import app.contacts.task.SessionManager;
import locator.ServiceLocator;
import services.AuthService;
import services.HashService;
import services.Listener;
import services.SessionService;

/**
 * Continues the login: with a true result it logs in with the hashed password,
 * otherwise through the session service.
 */
public final class LoginFlow implements Listener {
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
    public final void onResult(Object obj) {
        if ((Boolean) obj) {
            try {
                AuthService authService = ServiceLocator.getAuthService();
                String key = username + ".up";
                HashService hashService = ServiceLocator.getHashService();
                String str2 = password;
                String hashedPassword = ((HashManager) hashService).hash(str2);
                SessionSaveCallback callback = new SessionSaveCallback(this);
                ((AuthManager) authService).login(key, hashedPassword, callback);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                SessionService sessionService = ServiceLocator.getSessionService();
                SessionUpdateCallback callback = new SessionUpdateCallback(this);
                ((SessionManager) sessionService).register(username, username, password, null, null, true, callback);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
