package com.QuariMex.pulpiandroid;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

/**
 * Closes the progress dialog and shows the wrong user or password error.
 */
public final class WrongPasswordRunnable implements Runnable {
    public final LoginAccountCallback callback;

    public WrongPasswordRunnable(LoginAccountCallback callback) { this.callback = callback; }

    @Override
    public final void run() {
        ApplicationService.cancelDialog(callback.outer.loginActivity.preloadedUser.progressDialog);
        ApplicationService.showErrorDialog(callback.outer.loginActivity.preloadedUser, callback.outer.loginActivity.preloadedUser.getString(R.string.errorUsuarioPwdIncorrecto));
    }
}
