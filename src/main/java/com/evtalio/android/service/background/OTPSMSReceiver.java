package com.evtalio.android.service.background;

import android.content.BroadcastReceiver;

/**
 * Verification BROADCAST RECEIVER, to be used in the incoming SMS flux.
 * When a message from the expected sender is received, a new service will be
 * spawned in order to verify the OTP code.
 *
 * Take into account that an OTPVerificationService must be declared in the
 * manifest (use the <service> tag).
 *
 * Permissions: add the RECEIVE_SMS permission within the manifest's tag
 * Receiver: declare this receiver within the <application> and use it with ServiceFactory#createOTPSMSReceiver
 *
 * <receiver android:name=".OTPBroadcastReceiver">
 *      <intent-filter>
 *          <action android:name="android.provider.Telephony.SMS_RECEIVED" />
 *      </intent-filter>
 * </receiver>
 */
abstract public class OTPSMSReceiver extends BroadcastReceiver {

    /**
     * TAG used in log messages, so they can be easily filtered when debugging
     */
    public static final String TAG = "OTP_BR";

}
