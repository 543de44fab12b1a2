/*
 * Stand-in for com.google.firebase.auth.PhoneAuthOptions (firebase-auth; not served by the registry
 * here): the builder VerificarTelefonoFirebase fills for PhoneAuthProvider.verifyPhoneNumber.
 */
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public final class PhoneAuthOptions {
    final String phoneNumber;
    final long timeoutMillis;
    final Activity activity;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    PhoneAuthOptions(Builder b) {
        phoneNumber = b.phoneNumber;
        timeoutMillis = b.timeoutMillis;
        activity = b.activity;
        callbacks = b.callbacks;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String phoneNumber;
        private long timeoutMillis;
        private Activity activity;
        private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setTimeout(Long timeout, TimeUnit unit) {
            this.timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public PhoneAuthOptions build() {
            // Only these three fields are checked here, so an unset timeout stays 0 ms; the
            // Firebase builder also rejects a missing timeout.
            if (phoneNumber == null || activity == null || callbacks == null)
                throw new IllegalArgumentException("phoneNumber, activity and callbacks are required");
            return new PhoneAuthOptions(this);
        }
    }
}
