/*
 * Stand-in for com.google.firebase.auth.PhoneAuthCredential (firebase-auth; not served by the registry
 * here): a verification id with the code typed for it.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
