package com.QuariMex.pulpiandroid;

import android.app.AlertDialog;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;
import app.contacts.task.SessionManager;
import listeners.PasswordResetCallback;
import locator.ServiceLocator;
import services.Listener;
import services.SessionService;

import java.util.Objects;

public final class AccountKitResultCallback implements Listener {
    public final ValidarTlfFBAccountKitNuevo.AccountKitHolder holder;

    public AccountKitResultCallback(ValidarTlfFBAccountKitNuevo.AccountKitHolder AccountKitHolder) {
        this.holder = AccountKitHolder;
    }

    @Override
    public void onResult(Object accountKitError) {
        Exception accountKitError2 = (Exception) accountKitError;
        ApplicationService.dismissDialog(this.holder.activity.progressDialog);
        if (accountKitError2 == null) {
            ValidarTlfFBAccountKitNuevo esteActivity = this.holder.activity;
            String str = ((SessionManager) ServiceLocator.getSessionService()).getProfile().alternatePhone;
            SessionService sessionService = ServiceLocator.getSessionService();
            ((SessionManager) sessionService).fetchUserAsync(str, new PasswordResetCallback(esteActivity, str));
        } else {
            ApplicationService.dismissDialog(this.holder.activity.progressDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(this.holder.activity));
            builder.setTitle(R.string.tituloError);
            builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
            builder.setNeutralButton(R.string.botonCerrar, null);
            if (!this.holder.activity.isFinishing()) {

                builder.show();
            }
        }
    }
}
