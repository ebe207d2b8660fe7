/*
 * Validates one phone number and code taken from the start intent, broadcasts success only on a
 * true answer, and stops itself for that start in every outcome. It uses the OTPService injected
 * through the binder when one is set; otherwise it builds one from the factory with the username,
 * password and env extras.
 */
package com.evtalio.android.service.background.impl;

import android.content.Intent;
import android.util.Log;

import com.evtalio.android.model.OTPValidationRequest;
import com.evtalio.android.service.OTPService;
import com.evtalio.android.service.ServiceCallback;
import com.evtalio.android.service.ServiceFactory;
import com.evtalio.android.service.background.OTPVerificationService;
import com.evtalio.android.service.background.OTPVerificationSuccessReceiver;

/**
 * Validates the code carried by the start intent and, when it is right, sends the
 * {@link OTPVerificationSuccessReceiver#ACTION_VERIFICATION_SUCCESS} broadcast.
 *
 * The library's AndroidManifest.xml declares it:
 *
 * <service android:name="com.evtalio.android.service.background.impl.DefaultOTPVerificationService" />
 */
public class DefaultOTPVerificationService extends OTPVerificationService {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        OTPService service = otpService;
        if (service == null) {
            service = ServiceFactory.getInstance(intent.getStringExtra(EXTRA_USERNAME),
                    intent.getStringExtra(EXTRA_PASSWORD),
                    intent.getStringExtra(EXTRA_ENV)).createOTPService();
        }
        OTPValidationRequest request = new OTPValidationRequest(
                intent.getStringExtra(EXTRA_PHONE_NUMBER), intent.getStringExtra(EXTRA_CODE));

        service.validateCode(request, new ServiceCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean valid) {
                // equals also covers a null answer, such as an empty body, which counts as not
                // verified.
                if (Boolean.TRUE.equals(valid)) {
                    Log.d(TAG, "OTP verified");
                    sendBroadcast(new Intent(OTPVerificationSuccessReceiver.ACTION_VERIFICATION_SUCCESS));
                } else {
                    Log.e(TAG, "OTP not verified");
                }
                // stopSelf(startId) ends the service only if no later start has come in, so an
                // overlapping start is not cut short.
                stopSelf(startId);
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "Exception: " + error.getMessage());
                stopSelf(startId);
            }
        });
        // The service is not restarted after its process is killed; a new intent is needed.
        return START_NOT_STICKY;
    }
}
