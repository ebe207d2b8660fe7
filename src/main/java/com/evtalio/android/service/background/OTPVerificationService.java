package com.evtalio.android.service.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evtalio.android.service.OTPService;

/**
 * Verification SERVICE, started by an OTPSMSReceiver with the code it read from the incoming SMS.
 * The intent carries the extras written by {@link #putExtras}.
 *
 * A bound component may inject the OTPService to use through the returned {@link OTPBinder}.
 */
abstract public class OTPVerificationService extends Service {

    /**
     * TAG used in log messages, so they can be easily filtered when debugging
     */
    public static final String TAG = "OTP_VS";

    /**
     * putExtras and the service started with the intent must use these exact keys.
     */
    public static final String EXTRA_USERNAME = "com.evtalio.android.extra.USERNAME";
    public static final String EXTRA_PASSWORD = "com.evtalio.android.extra.PASSWORD";
    public static final String EXTRA_ENV = "com.evtalio.android.extra.ENV";
    public static final String EXTRA_PHONE_NUMBER = "com.evtalio.android.extra.PHONE_NUMBER";
    public static final String EXTRA_CODE = "com.evtalio.android.extra.CODE";

    /**
     * The injected service; null until a bound component sets it.
     */
    protected OTPService otpService;

    /**
     * Writes all five, nulls included; a null value is stored as a null extra.
     */
    public static void putExtras(Intent intent, String username, String password, String env, String phoneNumber, String code) {
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_ENV, env);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra(EXTRA_CODE, code);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, but every one sets the same field, so the last service injected
        // wins.
        return new LocalBinder();
    }

    private class LocalBinder extends Binder implements OTPBinder {
        @Override
        public void setOTPService(OTPService service) {
            otpService = service;
        }
    }
}
