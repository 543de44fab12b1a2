package com.QuariMex.pulpiandroid;

import android.widget.Toast;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

import data.CardDatabase;
import db.ProfileRepository;
import app.contacts.task.SessionManager;
import locator.ServiceLocator;
import model.UserProfile;
import services.Callback;

/**
 * Result of the password change. On failure the stored national id is cleared
 * before the result is shown.
 */
public final class PasswordChangeCallback implements Callback {
    public final PwdCambiadoActivity.PasswordListener listener;

    public PasswordChangeCallback(PwdCambiadoActivity.PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object obj) {
        Integer cambiado = (Integer) obj;
        if (cambiado.intValue() == 0) {
            UserProfile user = ((SessionManager) ServiceLocator.getSessionService()).getUser();
            if (user != null) {
                user.nationalId = null;
                ((ProfileRepository) CardDatabase.getProfileRepository()).saveProfile();
            }
        }
        listener.activity.runOnUiThread(new PasswordChangeResultRunnable(this, cambiado));
    }

    @Override
    public final void onError(Exception e) {
        UserProfile user = ((SessionManager) ServiceLocator.getSessionService()).getUser();
        if (user != null) {
            user.nationalId = null;
            ((ProfileRepository) CardDatabase.getProfileRepository()).saveProfile();
        }
        listener.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationService.cancelDialog(listener.activity.progressDialog);
                Toast.makeText(listener.activity, R.string.textoPwdActualIncorrecta, 1).show();
            }
        });
    }
}
