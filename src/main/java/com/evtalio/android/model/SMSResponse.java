package com.evtalio.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response")
public class SMSResponse {

	/**
	 * 0 when the SMS was accepted; any other value tells why it was refused.
	 */
	@Element(name = "code")
	public int code;

	/**
	 * May be absent; code is required, so an answer without it fails to read.
	 */
	@Element(name = "message", required = false)
	public String message;
}
