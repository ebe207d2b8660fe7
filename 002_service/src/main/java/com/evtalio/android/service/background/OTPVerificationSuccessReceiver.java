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
}
