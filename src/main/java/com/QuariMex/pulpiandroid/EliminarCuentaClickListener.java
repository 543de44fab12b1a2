package com.QuariMex.pulpiandroid;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

import api.AccountApi;
import contracts.ResponseCallback;
import contracts.UserService;
import locator.ServiceLocator;
import providers.SessionStore;
import remote.RemoteLocator;
import rest.AccountRestApi;
import rest.DeleteAccountTask;
import services.DeleteAccountCallback;
import services.UserServiceImpl;

public final class EliminarCuentaClickListener implements View.OnClickListener {
    public final EliminarCuenta screen;
    public final EliminarCuenta.ConfirmacionViewHolder dialog;

    public EliminarCuentaClickListener(EliminarCuenta screen, EliminarCuenta.ConfirmacionViewHolder dialog) {
        this.screen = screen;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        final ProgressDialog progressDialog = ApplicationService.createProgressDialog(screen);
        progressDialog.show();
        UserService userService = ServiceLocator.getUserService();
        String password = dialog.passwordField.getText().toString();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                Void unused = (Void)result;
                ApplicationService.cancelDialog(progressDialog);
                ((SessionStore) ServiceLocator.getSessionStore()).clearSession();
                ApplicationService.startMainActivity(screen);
            }

            @Override
            public void onError(Exception e) {
                ApplicationService.cancelDialog(progressDialog);
                ApplicationService.showDefaultErrorDialog(screen);
            }
        };
        UserServiceImpl userServiceImpl = (UserServiceImpl) userService;
        AccountApi accountApi = RemoteLocator.getAccountApi();
        DeleteAccountCallback deleteCallback = new DeleteAccountCallback(userServiceImpl, callback);
        AccountRestApi restApi = (AccountRestApi) accountApi;
        new DeleteAccountTask(restApi, password, deleteCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
