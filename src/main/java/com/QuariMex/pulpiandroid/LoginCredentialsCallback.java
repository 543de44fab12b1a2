package com.QuariMex.pulpiandroid;

import android.content.Context;

import app.contacts.task.ContactService;
import app.contacts.task.SessionManager;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;
import locator.ServiceLocator;
import model.UserProfile;
import services.Callback;

public final class LoginCredentialsCallback implements Callback {
    public final LoginClickListener.LoginRequestCallback.LoginAccountCallback parent;
    public final String userId;
    public final String userToken;
    public final String userName;
    public final String password;

    public LoginCredentialsCallback(LoginClickListener.LoginRequestCallback.LoginAccountCallback accountCallback, String s, String s2, String s3, String s4) {
        this.parent = accountCallback;
        this.userId = s;
        this.userToken = s2;
        this.userName = s3;
        this.password = s4;
    }

    @Override
    public void onSuccess(Object obj) {
        obj = (Integer) obj;

        UserProfile process = ((SessionManager) ServiceLocator.getSessionService()).getProfile();
        process.timeZone = this.userId;
        process.areaCode = process.regionCode = this.userToken;
        process.street = this.userName;
        process.postalCode = this.password;
        ((SessionManager) ServiceLocator.getSessionService()).saveSession();
        ContactService contactService = (ContactService) ServiceLocator.getContactService();
        contactService.initLocalCleanup(null);
        LoginActivity.openContactsFromLogin(this.parent.requestCallback.listener.activity);
    }

    @Override
    public void onError(Exception exception) {
        this.parent.requestCallback.listener.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationService.dismissDialog(LoginCredentialsCallback.this.parent.requestCallback.listener.activity.progressDialog);
                Context conversionView = LoginCredentialsCallback.this.parent.requestCallback.listener.activity;
                ApplicationService.showErrorMessage(conversionView, conversionView.getString(R.string.errorUsuarioPwdIncorrecto));
            }
        });
    }
}
