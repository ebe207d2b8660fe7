package com.evtalio.android.service.background;

import android.content.BroadcastReceiver;

/**
 * Broadcast receiver notified when an OTP verification succeeds.
 */
abstract public class OTPVerificationSuccessReceiver extends BroadcastReceiver {

    /**
     * TAG used in log messages, so they can be easily filtered when debugging
     */
    public static final String TAG = "OTP_BR";

    /**
     * Action of the broadcast sent when a code is verified; register the receiver for it.
     */
    public static final String ACTION_VERIFICATION_SUCCESS = "com.evtalio.android.OTP_VERIFICATION_SUCCESS";
}
