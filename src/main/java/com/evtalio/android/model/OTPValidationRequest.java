package com.evtalio.android.model;

/**
 * Represents the request to be send to the OTP "validate" service.
 */
public class OTPValidationRequest {

	private final String phoneNumber;
	private final String code;

	/**
	 * Both values are stored as given; no null or format check is made here.
	 */
	public OTPValidationRequest(String phoneNumber, String code) {
		this.phoneNumber = phoneNumber;
		this.code = code;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCode() {
		return code;
	}
}
