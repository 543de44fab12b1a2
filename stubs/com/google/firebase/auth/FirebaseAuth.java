/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth; not served by the registry here).
 * signInWithCredential succeeds when the typed code is the one PhoneAuthProvider sent for the
 * verification id, and fails with a FirebaseException otherwise.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        String sent = PhoneAuthProvider.takeCode(credential.verificationId, credential.getSmsCode());
        if (sent != null && sent.equals(credential.getSmsCode()))
            result.setResult(new AuthResult() {
            });
        else
            result.setException(new FirebaseException("The SMS verification code used to create the phone auth credential is invalid."));
        return result.getTask();
    }
}
