package com.evtalio.android.model;

/**
 * Represents the request to be send to the OTP "send" or "resend" services.
 */
public class OTPRequest {
	private final String phoneNumber;
	private String message;
	private String sender;

	/**
	 * Message and sender stay null here; the implementation passes them through as null.
	 */
	public OTPRequest(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public OTPRequest(String phoneNumber, String message, String sender) {
		this.phoneNumber = phoneNumber;
		this.message = message;
		this.sender = sender;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getMessage() {
		return message;
	}

	public String getSender() {
		return sender;
	}
}
