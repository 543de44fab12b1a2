package com.QuariMex.pulpiandroid;

import app.contacts.task.SessionManager;
import locator.ServiceLocator;
import model.UserProfile;
import services.Listener;

/**
 * Stores the user id and the login data after a login through the session service
 * and finishes the login.
 */
public final class SessionUpdateCallback implements Listener {
    public final LoginFlow flow;

    public SessionUpdateCallback(LoginFlow flow) { this.flow = flow; }

    @Override
    public final void onResult(Object obj) {
        Integer loginResult = (Integer) obj;
        try {
            ((SessionManager) ServiceLocator.getSessionService()).setUserId(loginResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserProfile userProfile = ((SessionManager) ServiceLocator.getSessionService()).getUser();
        userProfile.timeZone = flow.token;
        userProfile.province = userProfile.regionCode = flow.importe;
        userProfile.street = flow.username;
        userProfile.postalCode = flow.password;
        ((SessionManager) ServiceLocator.getSessionService()).saveUser();
        SessionManager.sessionStarted = true;
        LoginActivity.finishLogin(flow.parent.outer.loginActivity.preloadedUser);
    }

}
