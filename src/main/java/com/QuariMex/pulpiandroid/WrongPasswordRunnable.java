/*
 * UI-thread runnable shared by the login callbacks for failures. It closes the login activity's
 * progress dialog and then shows an error dialog with the wrong user or password message.
 */
package com.QuariMex.pulpiandroid;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;
import com.QuariMex.pulpiandroid.LoginClickListener.LoginRequestCallback.LoginAccountCallback;

/**
 * Closes the progress dialog and shows the wrong user or password error.
 */
public final class WrongPasswordRunnable implements Runnable {
    public final LoginAccountCallback callback;

    public WrongPasswordRunnable(LoginAccountCallback callback) { this.callback = callback; }

    @Override
    public final void run() {
        // The progress dialog is closed before the error dialog opens.
        ApplicationService.cancelDialog(callback.requestCallback.listener.activity.progressDialog);
        ApplicationService.showErrorDialog(callback.requestCallback.listener.activity, callback.requestCallback.listener.activity.getString(R.string.errorUsuarioPwdIncorrecto));
    }
}
