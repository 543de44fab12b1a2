/*
 * Runs a login attempt when the button is clicked. If the activity has a selected country, the
 * phone is put in international form; if it requires an area code, the country and code are saved.
 * The login service is then called with a LoginRequestCallback while a progress dialog shows. On
 * success LoginNavigator continues; on error the credentials are rechecked with verificarIntranet,
 * and LoginAccountCallback proceeds through LoginCredentialsCallback, LoginFlow or
 * WrongPasswordRunnable.
 */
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

    /**
     * Receives the first login result. Both Do and Error are called by the login service, and any
     * UI work is passed to the activity's UI thread.
     */
    public static final class LoginRequestCallback implements IActionEx<Integer> {

        /**
         * Handles the verificarIntranet answer. A null array means the credentials were rejected;
         * otherwise fixed slots of the array are read.
         */
        public static final class LoginAccountCallback implements IAction<String[]> {
            public final LoginRequestCallback requestCallback;

            public LoginAccountCallback(LoginRequestCallback requestCallback) {
                this.requestCallback = requestCallback;
            }

            @Override
            public void Do(String[] userAccount) {
                if (userAccount != null) {
                    // Phone and password are read again from the fields. So this is the raw typed
                    // phone, not the prefixed number built in onClick.
                    String telefono = this.requestCallback.listener.phoneField.getText().toString();
                    String password = this.requestCallback.listener.passwordField.getText().toString();
                    System.out.println(userAccount);
                    // Index 0 holds the intranet token, 1 the centre and 7 the login token. The
                    // array must have at least eight entries, or this throws.
                    String intranetToken = userAccount[0];
                    String centre = userAccount[1];
                    String token = userAccount[7];
                    // With a login token, the service logs in with that token and the plain
                    // password. Without one, the phone plus .up key is checked with nickOcupado
                    // through LoginFlow.
                    if (token != null && !token.isEmpty()) {
                        try {
                            ILoginService loginService = Services.login();
                            String hashedPassword = Services.Utilidades().md5(password);
                            LoginCredentialsCallback credentialsCallback = new LoginCredentialsCallback(this, intranetToken, centre, telefono, password);
                            loginService.Login(token, password, credentialsCallback);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            IRegistroService registroService = Services.registro();
                            String registrationKey = telefono + ".up";
                            LoginFlow checkCallback = new LoginFlow(this, telefono, password, intranetToken, centre);
                            registroService.nickOcupado(registrationKey, checkCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A rejection is reported on the UI thread through WrongPasswordRunnable.
                    this.requestCallback.listener.activity.runOnUiThread(new WrongPasswordRunnable(this));
                }
            }
        }

        public final LoginClickListener listener;

        public LoginRequestCallback(LoginClickListener loginClickListener) {
            this.listener = loginClickListener;
        }

        @Override
        public void Do(Integer result) {
            // The result value is not read. Any success continues in LoginNavigator on the UI
            // thread.
            this.listener.activity.runOnUiThread(new LoginNavigator(this));
        }

        @Override
        public void Error(Exception ex) {
            // A failed login falls back to verificarIntranet with the raw field values and the
            // fixed school argument.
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

    public LoginClickListener(LoginActivity activity, EditText phoneField, EditText passwordField, EditText areaCodeField) {
        this.activity = activity;
        this.phoneField = phoneField;
        this.passwordField = passwordField;
        this.areaCodeField = areaCodeField;
    }

    @Override
    public void onClick(View v) {
        try {
            String phoneNumber = this.phoneField.getText().toString();
            // Example: a codigo such as 0034 plus a typed 612345678 gives 0034612345678, and
            // replaceFirst turns the leading 00 into +, giving +34612345678. A number that already
            // has +, or fails isGlobalPhoneNumber, or has no selected country, is sent as typed.
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber) && this.activity.selectedCountry != null) {
                if (!phoneNumber.contains("+")) {
                    phoneNumber = (this.activity.selectedCountry.codigo + phoneNumber).replaceFirst("^00", "+");
                }
            }
            IUtilidadesService hashService = Services.Utilidades();
            String password = this.passwordField.getText().toString();
            String hashedPassword = hashService.md5(password);
            // An empty area code throws, which skips the login call and jumps to the logger below.
            // Otherwise the country and code are saved asynchronously, and any outcome goes to
            // ErrorLogRunnable on the UI thread.
            if (this.activity.areaCodeRequired) {
                if (this.areaCodeField.getText().toString().isEmpty() && this.areaCodeField.getText().toString().equalsIgnoreCase("")) {
                    throw new Exception("Falta codigo de area.");
                }
                IRegistroService registroService = Services.registro();
                registroService.setPaisAsync(this.activity.selectedCountry, this.areaCodeField.getText().toString(), new IAction<Exception>() {
                    @Override
                    public void Do(Exception ex) {
                        activity.runOnUiThread(new ErrorLogRunnable(ex));
                    }
                });
            }
            ILoginService loginService = Services.login();
            // The login starts before the dialog shows. The dialog is created once and reused on
            // later clicks.
            loginService.Login(phoneNumber, password, new LoginRequestCallback(this));
            if (this.activity.progressDialog == null) {
                this.activity.progressDialog = ApplicationService.createProgressDialog(this.activity.currentActivity);
            }
            // Android can fail to show a dialog on a finishing activity, so showing it is skipped
            // in that case.
            if (!this.activity.isFinishing()) {
                this.activity.progressDialog.show();
            }
        } catch (Exception ex) {
            // Every failure in this method, including a missing area code, is only recorded by the
            // logger. Nothing is shown to the user.
            Services.logger().registrarExcepcion(ex);
        }
    }
}
