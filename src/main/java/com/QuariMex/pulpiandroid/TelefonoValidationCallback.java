package com.QuariMex.pulpiandroid;

import android.app.AlertDialog;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

import java.util.Objects;

import callbacks.PasswordRecoveryCallback;
import contracts.ResultListener;
import contracts.UserService;
import locator.ServiceLocator;
import services.UserServiceImpl;

public final class TelefonoValidationCallback implements ResultListener {
    public final ElegirComoValidarTelefono.ElegirTelefonoCallback owner;

    public TelefonoValidationCallback(ElegirComoValidarTelefono.ElegirTelefonoCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(Object result) {
        Exception error = (Exception)result;
        ApplicationService.cancelDialog(owner.screen.progressDialog);
        if (error == null) {
            ElegirComoValidarTelefono screen = owner.screen;
            String phone = ((UserServiceImpl) ServiceLocator.getUserService()).getCurrentProfile().phone;
            UserService userService = ServiceLocator.getUserService();
            PasswordRecoveryCallback callback = new PasswordRecoveryCallback(screen, phone);
            ((UserServiceImpl) userService).fetchUserByPhone(phone, callback);
        } else {
            ApplicationService.cancelDialog(owner.screen.progressDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(owner.screen));
            builder.setTitle(R.string.tituloError);
            builder.setMessage(R.string.ErrorRecuperarPasswordTelefono);
            builder.setNeutralButton(R.string.botonCerrar, null);
            if (!owner.screen.isFinishing()) {
                builder.show();
            }
        }

    }
}
