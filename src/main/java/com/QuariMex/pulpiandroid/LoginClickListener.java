package com.QuariMex.pulpiandroid;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import app.contacts.task.ContactFinder;
import app.contacts.task.LoadingHelper;
import app.contacts.task.SessionManager;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import locator.ServiceLocator;
import logging.ErrorLogger;
import services.Callback;
import services.Listener;
import services.LoginService;
import services.SessionService;

import java.security.NoSuchAlgorithmException;

public final class LoginClickListener implements View.OnClickListener {

    public static final class LoginRequestCallback implements Callback {

        public static final class LoginAccountCallback implements Listener<String[]> {
            public final LoginRequestCallback requestCallback;

            public LoginAccountCallback(LoginRequestCallback requestCallback) {
                this.requestCallback = requestCallback;
            }

            @Override
            public void onResult(Object so) {
                String[] userAccount = (String[]) so;
                if (userAccount != null) {
                    String telefono = this.requestCallback.listener.phoneField.getText().toString();
                    String password = this.requestCallback.listener.passwordField.getText().toString();
                    System.out.println(userAccount);
                    String userId = userAccount[0];
                    String areaCode = userAccount[1];
                    String token = userAccount[7];
                    if (token != null && !token.isEmpty()) {
                        try {
                            LoginService loginService = ServiceLocator.getLoginService();
                            String hashedPassword = ((LoadingHelper) ServiceLocator.getHelperProvider()).md5(password);
                            LoginCredentialsCallback credentialsCallback = new LoginCredentialsCallback(this, userId, areaCode, telefono, password);
                            ((ContactFinder) loginService).login(token, hashedPassword, credentialsCallback);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            SessionService sessionService = ServiceLocator.getSessionService();
                            String registrationKey = telefono + ".up";
                            RegistrationCheckCallback checkCallback = new RegistrationCheckCallback(this, telefono, password, userId, areaCode);
                            ((SessionManager) sessionService).checkRegistered(registrationKey, checkCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    this.requestCallback.listener.activity.runOnUiThread(new LoginFailedRunnable(this));
                }
            }
        }

        public final LoginClickListener listener;

        public LoginRequestCallback(LoginClickListener loginClickListener) {
            this.listener = loginClickListener;
        }

        @Override
        public void onSuccess(Object so) {
            Integer result = (Integer) so;
            this.listener.activity.runOnUiThread(new LoginNavigator(this));
        }

        @Override
        public void onError(Exception ex) {
            LoginService loginService = ServiceLocator.getLoginService();
            String telefono = this.listener.phoneField.getText().toString();
            String password = this.listener.passwordField.getText().toString();
            LoginAccountCallback loginAccountCallback = new LoginAccountCallback(this);
            ((ContactFinder) loginService).findAccount("school", telefono, password, true, loginAccountCallback);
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
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                if (!phoneNumber.contains("+")) {
                    phoneNumber = (this.activity.selectedItem.prefix + phoneNumber).replace("00", "+");
                }
            }
            LoadingHelper passwordHash = (LoadingHelper) ServiceLocator.getHelperProvider();
            String password = this.passwordField.getText().toString();
            String hashedPassword = passwordHash.md5(password);
            if (this.activity.loginInProgress) {
                if (this.areaCodeField.getText().toString().isEmpty() && this.areaCodeField.getText().toString().equalsIgnoreCase("")) {
                    throw new Exception("Falta codigo de area.");
                }
                SessionService sessionService = ServiceLocator.getSessionService();
                ((SessionManager) sessionService).saveContactInfo(this.activity.selectedItem, this.areaCodeField.getText().toString(), new Listener<Exception>() {
                    @Override
                    public void onResult(Object o) {
                        Exception ex = (Exception) o;
                        activity.runOnUiThread(new ErrorLogRunnable(ex));
                    }
                });
            }
            LoginService loginService = ServiceLocator.getLoginService();
            ((ContactFinder) loginService).login(phoneNumber, hashedPassword, new LoginRequestCallback(this));
            if (this.activity.progressDialog == null) {
                this.activity.progressDialog = ApplicationService.createProgressDialog(this.activity.currentActivity);
            }
            if (!this.activity.isFinishing()) {
                this.activity.progressDialog.show();
            }
        } catch (Exception ex) {
            ((ErrorLogger) ServiceLocator.getLogger()).log(ex);
        }
    }
}
