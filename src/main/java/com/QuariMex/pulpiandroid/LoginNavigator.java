package com.QuariMex.pulpiandroid;

import android.content.Context;
import android.content.Intent;

import app.contacts.task.ContactService;
import app.contacts.task.SessionManager;
import app.remote.ApiClient;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import diagnostics.LoggerProvider;
import locator.ServiceLocator;
import logging.ErrorLogger;
import model.UserProfile;
import repository.ProfileRepository;
import storage.CardDatabase;

public final class LoginNavigator implements Runnable {
    public final LoginClickListener.LoginRequestCallback parent;

    public LoginNavigator(LoginClickListener.LoginRequestCallback requestCallback) {
        this.parent = requestCallback;
    }

    @Override
    public void run() {
        UserProfile profile = ((SessionManager) ServiceLocator.getSessionService()).getProfile();
        String telefono = profile.alternatePhone;
        if (telefono == null || telefono.equals("")) {
            String email = profile.email;
            if (email == null || email.equals("")) {
                ApplicationService.dismissDialog(this.parent.listener.activity.progressDialog);
                LoginActivity esteActivity = this.parent.listener.activity;
                Intent intent = new Intent(esteActivity, ValidarEmail.class);
                LoginActivity.signInInProgress = true;
                esteActivity.startActivity(intent);
                esteActivity.finish();
                return;
            }
        }
        ApplicationService.dismissDialog(this.parent.listener.activity.progressDialog);
        ((ContactService) ServiceLocator.getContactService()).initLocalCleanup(null);
        try {
            new ApiClient().updateStatus(Boolean.valueOf(true));
            if (((ProfileRepository) CardDatabase.getRepository()).getSettings().pendingSync == 0) {
                new CondicionesLegales.TermsTask().execute(new String[0]);
            }
        } catch (Exception e) {
            LoggerProvider loggerProvider = ServiceLocator.getLogger();
            e.getMessage();
            ((ErrorLogger) loggerProvider).getClass();
            Context context = ApplicationService.context;
        }
        LoginActivity.showBackupDialog(this.parent.listener.activity);
    }
}
