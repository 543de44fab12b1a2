package com.QuariMex.pulpiandroid;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import com.QuariMex.Layers.DominioLayer.Contrato.IAction;
import com.QuariMex.Layers.DominioLayer.Contrato.IActionEx;
import com.QuariMex.Layers.DominioLayer.Contrato.ILoginService;
import com.QuariMex.Layers.DominioLayer.Contrato.IRegistroService;
import com.QuariMex.Layers.DominioLayer.Contrato.IUtilidadesService;
import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;

import java.security.NoSuchAlgorithmException;

public final class LoginClickListener implements View.OnClickListener {

    public static final class LoginRequestCallback implements IActionEx<Integer> {

        public static final class LoginAccountCallback implements IAction<String[]> {
            public final LoginRequestCallback requestCallback;

            public LoginAccountCallback(LoginRequestCallback requestCallback) {
                this.requestCallback = requestCallback;
            }

            @Override
            public void Do(String[] so) {
                String[] userAccount = so;
                if (userAccount != null) {
                    String telefono = this.requestCallback.listener.phoneField.getText().toString();
                    String password = this.requestCallback.listener.passwordField.getText().toString();
                    System.out.println(userAccount);
                    String userId = userAccount[0];
                    String areaCode = userAccount[1];
                    String token = userAccount[7];
                    if (token != null && !token.isEmpty()) {
                        try {
                            ILoginService loginService = Services.login();
                            String hashedPassword = Services.Utilidades().md5(password);
                            LoginCredentialsCallback credentialsCallback = new LoginCredentialsCallback(this, userId, areaCode, telefono, password);
                            loginService.Login(token, password, credentialsCallback);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            IRegistroService sessionService = Services.registro();
                            String registrationKey = telefono + ".up";
                            LoginFlow checkCallback = new LoginFlow(this, telefono, password, userId, areaCode);
                            sessionService.nickOcupado(registrationKey, checkCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    this.requestCallback.listener.activity.runOnUiThread(new WrongPasswordRunnable(this));
                }
            }
        }

        public final LoginClickListener listener;

        public LoginRequestCallback(LoginClickListener loginClickListener) {
            this.listener = loginClickListener;
        }

        @Override
        public void Do(Integer so) {
            Integer result = so;
            this.listener.activity.runOnUiThread(new LoginNavigator(this));
        }

        @Override
        public void Error(Exception ex) {
            ILoginService loginService = Services.login();
            String telefono = this.listener.phoneField.getText().toString();
            String password = this.listener.passwordField.getText().toString();
            LoginAccountCallback loginAccountCallback = new LoginAccountCallback(this);
            loginService.verificarIntranet(telefono, password, "school", loginAccountCallback);
        }
    }

    public final LoginActivity activity;
    public final EditText phoneField;
    public final EditText passwordField;
    public final EditText areaCodeField;

    public LoginClickListener(LoginActivity loginActivity, EditText editText, EditText editText2, EditText editText3) {
        this.activity = loginActivity;
        this.phoneField = editText;
        this.passwordField = editText2;
        this.areaCodeField = editText3;
    }

    @Override
    public void onClick(View v) {
        try {
            String phoneNumber = this.phoneField.getText().toString();
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber) && this.activity.selectedCountry != null) {
                if (!phoneNumber.contains("+")) {
                    phoneNumber = (this.activity.selectedCountry.codigo + phoneNumber).replaceFirst("^00", "+");
                }
            }
            IUtilidadesService passwordHash = Services.Utilidades();
            String password = this.passwordField.getText().toString();
            String hashedPassword = passwordHash.md5(password);
            if (this.activity.loginInProgress) {
                if (this.areaCodeField.getText().toString().isEmpty() && this.areaCodeField.getText().toString().equalsIgnoreCase("")) {
                    throw new Exception("Falta codigo de area.");
                }
                IRegistroService sessionService = Services.registro();
                sessionService.setPaisAsync(this.activity.selectedCountry, this.areaCodeField.getText().toString(), new IAction<Exception>() {
                    @Override
                    public void Do(Exception o) {
                        Exception ex = o;
                        activity.runOnUiThread(new ErrorLogRunnable(ex));
                    }
                });
            }
            ILoginService loginService = Services.login();
            loginService.Login(phoneNumber, password, new LoginRequestCallback(this));
            if (this.activity.progressDialog == null) {
                this.activity.progressDialog = ApplicationService.createProgressDialog(this.activity.currentActivity);
            }
            if (!this.activity.isFinishing()) {
                this.activity.progressDialog.show();
            }
        } catch (Exception ex) {
            Services.logger().registrarExcepcion(ex);
        }
    }
}
