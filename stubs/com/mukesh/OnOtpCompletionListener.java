/*
 * Stand-in for com.mukesh.OnOtpCompletionListener (android-otpview-pinview, JitPack only; not served
 * here): told the code once all the OtpView's boxes are filled.
 */
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
