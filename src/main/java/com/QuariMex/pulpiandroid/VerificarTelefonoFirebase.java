/*
 * Activity that confirms a phone number with a one-time code before continuing registration, login
 * or password recovery. When the static loginRequest uses the google provider, Firebase phone auth
 * sends the SMS, and the typed or retrieved code becomes a credential that is signed in. Otherwise
 * the backend request in onCreate sends a code, and the typed code is compared with expectedCode.
 * A match calls verifyPhone, which either validates the phone, looks the user up by phone, or
 * requests the recovery SMS. loginRequest and resendRequested are static so they survive
 * recreate(), which the resend link relies on.
 */
package com.QuariMex.pulpiandroid;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.QuariMex.Layers.DominioLayer.Factoria.Services;
import com.QuariMex.Layers.DominioLayer.Modelo.PerfilModel;
import com.QuariMex.Layers.FisicoLayer.Android.ApplicationService;
import com.QuariMex.Layers.FisicoLayer.Phone.Factoria.PhoneServices;
import com.QuariMex.tokappschool.R;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.mukesh.OtpView;

import java.util.concurrent.TimeUnit;

import callbacks.FetchUserCallback;
import callbacks.SavePhoneCallback;
import callbacks.SignInCompleteListener;
import handlers.RecoverySmsCallback;
import model.LoginRequest;

public class VerificarTelefonoFirebase extends androidx.appcompat.app.AppCompatActivity {
    public EditText codeInput;
    public TextView resendText;
    public TextView messageText;
    public Button continueButton;
    public ProgressDialog progressDialog;

    public FirebaseAuth auth;
    /**
     * Filled by onCodeSent; verifyCode needs it to build the credential.
     */
    public String verificationId;
    public String phoneNumber;
    /**
     * Compared case-insensitively with the typed code in the non-google flow.
     */
    public String  expectedCode;
    /**
     * Read from the recuperarPwd extra; true selects the recovery branch of verifyPhone.
     */
    public boolean recoverPassword;
    public static LoginRequest loginRequest;
    /**
     * Set by the resend link and cleared by the next onCreate, so only the recreated screen hides
     * the resend hint.
     */
    public static boolean resendRequested;

    /**
     * Firebase phone-auth events for the google flow; results of sign-in go to
     * SignInCompleteListener.
     */
    public final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onCodeSent(@NonNull String id, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(id, forceResendingToken);
            verificationId = id;
        }

        @Override
        public void onCodeAutoRetrievalTimeOut(@NonNull String id) {
            super.onCodeAutoRetrievalTimeOut(id);
        }

        @Override
        public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
            String code = phoneAuthCredential.getSmsCode();
            // getSmsCode is null when Firebase verified the number without an SMS, so that
            // credential is signed in directly; otherwise the code is shown and checked like a
            // typed one.
            if (code != null) {
                codeInput.setText(code);
                verifyCode(VerificarTelefonoFirebase.this, code);
            } else {
                auth.signInWithCredential(phoneAuthCredential).addOnCompleteListener(VerificarTelefonoFirebase.this, new SignInCompleteListener(VerificarTelefonoFirebase.this));
            }
        }

        @Override
        public void onVerificationFailed(@NonNull FirebaseException e) {
            // The Firebase error message is shown as is and the screen stays open.
            Toast.makeText(VerificarTelefonoFirebase.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar's up arrow both land here and must confirm, because leaving
        // discards the pending code.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppThemeDialogs);
        builder.setTitle("¿Volver atrás?");
        builder.setMessage("¿Quieres cancelar la verificación? Deberás solicitar un nuevo código.");

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls the inherited back behaviour, bypassing this override, so the confirmation
                // does not loop.
                VerificarTelefonoFirebase.super.onBackPressed();
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verificar_telefono_firebase);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.validarTelefono));
        }

        continueButton = findViewById(R.id.buttonContinuar);
        codeInput = findViewById(R.id.editTextCodigo);
        resendText = findViewById(R.id.tvReenviar);
        messageText = findViewById(R.id.texto);
        auth = FirebaseAuth.getInstance();

        // The button starts disabled and dimmed; the original text colours are saved so the OTP
        // completion listener can restore them.
        continueButton.setEnabled(false);
        continueButton.setAlpha(0.5f);
        final ColorStateList enabledTextColors = continueButton.getTextColors();
        continueButton.setTextColor(getResources().getColor(R.color.textoDeshabilitado));
        // Right after a resend, the resend link and message stay hidden; on a normal start they
        // appear 15 seconds (15000 ms) later.
        if (resendRequested) {
            resendText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            resendRequested = false;
        } else new Handler(Looper.getMainLooper()).postDelayed(() -> {
            resendText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
        }, 15000);

        OtpView otpView = findViewById(R.id.otp_view);
        // Fires once every OTP box is filled, which is the only place the button is re-enabled.
        otpView.setOtpCompletionListener(s -> {
            continueButton.setEnabled(true);
            continueButton.setAlpha(1f);
            continueButton.setTextColor(enabledTextColors);
        });

        Intent intent = getIntent();
        final String telefono = intent.getStringExtra("telefono");

        recoverPassword = intent.getBooleanExtra("recuperarPwd",false);
        // Firebase sends the SMS only when a phone extra exists and the stored login came from
        // google; the 60-second timeout bounds automatic retrieval.
        if (telefono != null && loginRequest != null && loginRequest.provider.equalsIgnoreCase("google")) {
            phoneNumber = telefono;
            PhoneAuthProvider.verifyPhoneNumber(
                    PhoneAuthOptions.newBuilder()
                            .setPhoneNumber(phoneNumber)
                            .setTimeout(60L, TimeUnit.SECONDS)
                            .setActivity(this)
                            .setCallbacks(callbacks)
                            .build());
        } else if (telefono != null){
            // The SMS code is sent by our own backend; it is 4 digits long
            Services.registro().getLineaAsync(telefono, new SignInCompleteListener(VerificarTelefonoFirebase.this));
            otpView.setItemCount(4);
        }
        // The typed code is read from the OtpView, not from codeInput, which only receives
        // auto-retrieved codes.
        continueButton.setOnClickListener(v -> {
                if (otpView.getText() != null) {
                    String code = otpView.getText().toString().trim();
                    // Any code under 4 characters is rejected, for example "123"; a 6-digit
                    // Firebase code passes this check.
                    if (code.isEmpty() || code.length() < 4) {
                        otpView.setError(getString(R.string.codigoNoValido));
                        otpView.requestFocus();
                        return;
                    }
                    // In the google flow the code goes to Firebase; otherwise it must match
                    // expectedCode ignoring case, and a null expectedCode matches nothing.
                    if (loginRequest != null && loginRequest.provider.equalsIgnoreCase("google"))
                        verifyCode(this, code);
                    else if (code.equalsIgnoreCase(expectedCode)) {
                        phoneNumber = telefono;
                        verifyPhone();
                    } else {
                        otpView.setError(getString(R.string.codigoNoValido));
                        otpView.requestFocus();
                    }
                } else {
                    otpView.setError(getString(R.string.codigoNoValido));
                    otpView.requestFocus();
                }
            });

        resendText.setOnClickListener(v -> {
            // A new LoginRequest replaces the stored one before the activity is recreated, so
            // onCreate runs again with the same intent extras and asks for a fresh code.
            loginRequest = new LoginRequest(2, "recibirsms", 1);
            resendRequested = true;
            recreate();
        });
    }

    /**
     * Builds a credential from the stored verificationId and the code, then starts the sign-in.
     * Any exception while doing either ends in the incorrect-code toast, while the sign-in result
     * itself goes to SignInCompleteListener.
     */
    public static void verifyCode(VerificarTelefonoFirebase activity, String code) {
        try {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(activity.verificationId, code);
            activity.auth.signInWithCredential(credential).addOnCompleteListener(activity, new SignInCompleteListener(activity));
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.codigoVerificacionIncorrecto), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is created once and reused; it is not shown while the activity is finishing,
     * which would fail.
     */
    public final void showProgress() {
        if (progressDialog == null) {
            progressDialog = ApplicationService.createProgressDialog(this);
        }

        if (!isFinishing())
            progressDialog.show();
    }

    /**
     * Outside recovery, a registered user has the phone validated through SavePhoneCallback, and
     * an unregistered one is looked up by phone through FetchUserCallback. In recovery mode the
     * recovery SMS is requested instead.
     */
    public final void verifyPhone() {
        if (!recoverPassword) {
            boolean validationNecessary = false;

            try {
                // If the registration check throws, validationNecessary stays false, so the
                // validation path still runs after the error toast.
                validationNecessary = !Services.registro().estaElUsuarioRegistrado();
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VerificarTelefonoFirebase.this, VerificarTelefonoFirebase.this.getText(R.string.tituloError), Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (!validationNecessary) {
                showProgress();
                Services.registro().validarTelefono(phoneNumber, new SavePhoneCallback(VerificarTelefonoFirebase.this));
            } else {
                // runOnUiThread runs the dialog at once when already on the UI thread and posts it
                // otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { showProgress(); }
                });
                Services.registro().buscarUsuarioPorTelefonoValidado(phoneNumber, new FetchUserCallback(VerificarTelefonoFirebase.this));
            }
        } else {
            showProgress();
            PerfilModel perfil = Services.registro().getPerfil();
            // The profile's country is preferred; without a profile or country, the device's ISO
            // country is used.
            String iso = perfil == null ? null : perfil.pais;
            iso = iso == null ? PhoneServices.dispositivo().getISOCountry() : iso;
            Services.RecuperaPwd().envioSMSRecuperarPwd("#", this, iso, new RecoverySmsCallback(VerificarTelefonoFirebase.this), phoneNumber);
        }
    }
}
