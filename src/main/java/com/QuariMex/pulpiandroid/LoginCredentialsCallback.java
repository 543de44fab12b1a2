package com.QuariMex.pulpiandroid;

import android.content.Context;

import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Contrato.IContactosService;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.tokappschool.R;

public final class LoginCredentialsCallback implements IActionEx<Integer> {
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
    public void Do(Integer obj) {

        PerfilModel process = Services.registro().getPerfil();
        process.tokenIntranet = this.userId;
        process.nombreCentro = process.centroIntranet = this.userToken;
        process.userSchool = this.userName;
        process.pwdSchool = this.password;
        Services.registro().persistePerfilAsync();
        IContactosService contactService = Services.contactos();
        contactService.descubrirContactos(null);
        final LoginActivity activity = this.parent.requestCallback.listener.activity;
        activity.runOnUiThread(() -> LoginActivity.openContactsFromLogin(activity));
    }

    @Override
    public void Error(Exception exception) {
        this.parent.requestCallback.listener.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationService.cancelDialog(LoginCredentialsCallback.this.parent.requestCallback.listener.activity.progressDialog);
                Context conversionView = LoginCredentialsCallback.this.parent.requestCallback.listener.activity;
                ApplicationService.showErrorDialog(conversionView, conversionView.getString(R.string.errorUsuarioPwdIncorrecto));
            }
        });
    }
}
