/*
 * Adapts each OTPService call to the matching RetrofitOTPService method. The fields of the request
 * object are unpacked into arguments, and the resulting Call is enqueued asynchronously with a
 * CallbackAdapter wrapping the caller's ServiceCallback. Each method returns at once, and the
 * Boolean result arrives later through that callback. None of the methods checks its request for
 * null.
 */
package com.evtalio.android.service;

import com.evtalio.android.model.OTPCheckRequest;
import com.evtalio.android.model.OTPRequest;
import com.evtalio.android.model.OTPValidationRequest;

import retrofit2.Call;

class OTPServiceImpl implements OTPService{
	RetrofitOTPService retrofitOTPService;

	protected OTPServiceImpl(RetrofitOTPService retrofitOTPService) {
		this.retrofitOTPService = retrofitOTPService;
	}

	@Override
	public void sendCode(OTPRequest otpRequest, ServiceCallback<Boolean> serviceCallback) {
		// The second argument here and in resendCode, and the last argument of validateCode and
		// checkCode, are passed as null.
		Call<Boolean> call = retrofitOTPService.sendCode(
				otpRequest.getPhoneNumber(),
				null,
				otpRequest.getMessage(),
				otpRequest.getSender());
		call.enqueue( new CallbackAdapter<>(serviceCallback) );
	}

	@Override
	public void resendCode(OTPRequest otpRequest, ServiceCallback<Boolean> serviceCallback) {
		Call<Boolean> call = retrofitOTPService.resendCode(
				otpRequest.getPhoneNumber(),
				null,
				otpRequest.getMessage(),
				otpRequest.getSender());
		call.enqueue( new CallbackAdapter<>(serviceCallback) );
	}

	@Override
	public void validateCode(OTPValidationRequest otpValidationRequest, ServiceCallback<Boolean> serviceCallback) {
		Call<Boolean> call = retrofitOTPService.validateCode(
				otpValidationRequest.getPhoneNumber(),
				otpValidationRequest.getCode(),
				null);
		call.enqueue( new CallbackAdapter<>(serviceCallback) );
	}

	@Override
	public void checkCode(OTPCheckRequest otpCheckRequest, ServiceCallback<Boolean> serviceCallback) {
		Call<Boolean> call = retrofitOTPService.checkCode(
				otpCheckRequest.getPhoneNumber(),
				null);
		call.enqueue( new CallbackAdapter<>( serviceCallback ) );
	}
}
