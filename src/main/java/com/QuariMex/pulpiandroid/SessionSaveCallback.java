package com.QuariMex.pulpiandroid;

import impl.ContactManager;
import app.contacts.task.SessionManager;
import locator.ServiceLocator;
import model.UserProfile;
import services.Callback;

/**
 * Stores the login data in the user profile after a login with the hashed password,
 * loads the contacts and finishes the login.
 */
public final class SessionSaveCallback implements Callback {
    public final LoginFlow flow;

    public SessionSaveCallback(LoginFlow flow) { this.flow = flow; }

    @Override
    public final void onSuccess(Object obj) {
        Integer sessionId = (Integer) obj;
        UserProfile userProfile = ((SessionManager) ServiceLocator.getSessionService()).getUser();
        userProfile.timeZone = flow.token;
        userProfile.province = userProfile.regionCode = flow.importe;
        userProfile.street = flow.username;
        userProfile.postalCode = flow.password;
        ((SessionManager) ServiceLocator.getSessionService()).saveUser();
        ((ContactManager) ServiceLocator.getContactService()).loadContacts(null);
        LoginActivity.finishLogin(flow.parent.outer.loginActivity.preloadedUser);
    }

    @Override
    public final void onError(Exception cause) {
    }
}
