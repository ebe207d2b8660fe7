package com.evtalio.android.service;

import com.evtalio.android.model.OTPCheckRequest;
import com.evtalio.android.model.OTPRequest;
import com.evtalio.android.model.OTPValidationRequest;

/**
 * Each call reports its result through the callback instead of returning it.
 */
public interface OTPService {

    /** Send an OTP code */
    void sendCode(OTPRequest otpRequest, ServiceCallback<Boolean> serviceCallback);

    /** Resend an OTP code */
    void resendCode(OTPRequest otpRequest, ServiceCallback<Boolean> serviceCallback);

    /** Validate an OTP code */
    void validateCode(OTPValidationRequest otpValidationRequest, ServiceCallback<Boolean> serviceCallback);

    /** Check an OTP code */
    void checkCode(OTPCheckRequest otpCheckRequest, ServiceCallback<Boolean> serviceCallback);
}
