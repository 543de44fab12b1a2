/*
 * Stand-in for com.google.firebase.auth.PhoneAuthProvider (firebase-auth phone sign-in; not served by
 * the registry here). Only the members VerificarTelefonoFirebase calls. verifyPhoneNumber generates a
 * 6-digit code for the phone and keeps it as the SMS the phone would get (getSms, read by the start and
 * the tests); FirebaseAuth.signInWithCredential compares the typed code with it.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {

    private static final SecureRandom random = new SecureRandom();
    /** verification id -> code sent for it */
    private static final Map<String, String> codes = new HashMap<>();
    /** phone -> texts of the SMS sent to it */
    private static final Map<String, List<String>> sms = new HashMap<>();

    public static void verifyPhoneNumber(final PhoneAuthOptions options) {
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        Handler main = new Handler(Looper.getMainLooper());
        final String phone = options.phoneNumber == null ? "" : options.phoneNumber.replace(" ", "");
        if (!phone.matches("\\+?[0-9]{6,15}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseException("Número de teléfono no válido: " + phone)));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            codes.put(verificationId, code);
            List<String> box = sms.get(phone);
            if (box == null)
                sms.put(phone, box = new ArrayList<>());
            box.add(code);
        }
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        main.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), options.timeoutMillis);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null || verificationId.isEmpty() || smsCode == null || smsCode.isEmpty())
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without verificationId and smsCode");
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The SMS codes sent to a phone, oldest first (what the phone would have received). */
    public static synchronized List<String> getSms(String phone) {
        List<String> box = sms.get(phone);
        return box == null ? new ArrayList<String>() : new ArrayList<>(box);
    }

    /** The code sent for a verification id, or null; used once by a successful sign-in. */
    static synchronized String takeCode(String verificationId, String typed) {
        String code = codes.get(verificationId);
        if (code != null && code.equals(typed))
            codes.remove(verificationId);
        return code;
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
