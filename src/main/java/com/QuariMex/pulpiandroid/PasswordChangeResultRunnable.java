/*
 * Runnable posted to the UI thread with the password change result. It closes the progress dialog;
 * on success it shows a confirmation and opens the main activity, and on 0 it shows the
 * wrong-password message and re-enables the submit button so the user can try again.
 */
package com.QuariMex.pulpiandroid;

import android.widget.Toast;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

/**
 * Shows the result of the password change on the UI thread. A result of 0 means the
 * current password was wrong.
 */
public final class PasswordChangeResultRunnable implements Runnable {
    public final PasswordChangeCallback callback;
    public final Integer result;

    public PasswordChangeResultRunnable(PasswordChangeCallback callback, Integer result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        ApplicationService.cancelDialog(callback.listener.activity.progressDialog);
        // A result of 1 goes on to the main activity, while 0 keeps the user on the form.
        if (result.intValue() != 0) {
            Toast.makeText(callback.listener.activity, R.string.textoCambioPwdCorrecto, Toast.LENGTH_LONG).show();
            ApplicationService.startMainActivity(callback.listener.activity);
        } else {
            Toast.makeText(callback.listener.activity, R.string.textoPwdActualIncorrecta, Toast.LENGTH_LONG).show();
            callback.listener.activity.binding.submitButton.setEnabled(true);
        }
    }
}
