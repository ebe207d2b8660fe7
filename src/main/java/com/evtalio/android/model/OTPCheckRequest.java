package com.evtalio.android.model;

/**
 * Represents the request to be send to the OTP "check" service.
 */
public class OTPCheckRequest {
	
	/**
	 * Not final, so the no-argument constructor can leave it null.
	 */
	private String phoneNumber;
	
	public OTPCheckRequest(){
	}
	
	public OTPCheckRequest(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
