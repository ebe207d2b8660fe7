package com.evtalio.android.service.background.impl;

import android.content.Context;
import android.content.Intent;

import com.evtalio.android.service.background.AutomaticVerificationSuccessCallback;
import com.evtalio.android.service.background.OTPVerificationSuccessReceiver;

/**
 * Calls the app's callback when the verification success broadcast arrives. Register it with
 * ServiceFactory#createOTPVerificationSuccessReceiver and an IntentFilter for
 * {@link OTPVerificationSuccessReceiver#ACTION_VERIFICATION_SUCCESS}.
 */
public class DefaultOTPVerificationSuccessReceiver extends OTPVerificationSuccessReceiver {

    private final AutomaticVerificationSuccessCallback callback;

    /**
     * A null callback is not rejected here; it throws only when a broadcast arrives.
     */
    public DefaultOTPVerificationSuccessReceiver(AutomaticVerificationSuccessCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read: any broadcast matching the registered filter calls back.
        callback.onVerificationSuccess();
    }
}
