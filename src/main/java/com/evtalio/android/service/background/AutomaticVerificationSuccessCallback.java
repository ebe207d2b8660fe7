package com.evtalio.android.service.background;

/**
 * Callback invoked when an automatic OTP verification succeeds.
 */
public interface AutomaticVerificationSuccessCallback {
    /**
     * Carries no code or data; it only signals success.
     */
    void onVerificationSuccess();
}
