package com.evtalio.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.Date;
import java.util.List;

/**
 * The SMS sent to the "sms/send" service, serialized as the "sms" XML root; build it with
 * {@link SMSBuilder}. Null fields are left out of the XML, and so are false flags (see the
 * serializer's BooleanConverter).
 */
@Root(name = "sms")
public class SMSData {

	/**
	 * Inline, so each Recipient is a "recipient" element directly under "sms", with no wrapping
	 * list element.
	 */
	@ElementList(entry = "recipient", inline = true, required = false)
	private List<Recipient> recipients;

	@Element(name = "message", required = false)
	private String message;

	@Element(name = "tpoa", required = false)
	private String tpoa;

	@Element(name = "subid", required = false)
	private String subId;

	@Element(name = "label", required = false)
	private String label;

	@Element(name = "test", required = false)
	private Boolean test;

	@Element(name = "ackurl", required = false)
	private String ackUrl;

	/**
	 * Written by AckLevelConverter as its wire value, e.g. HANDSET as "handset".
	 */
	@Element(name = "acklevel", required = false)
	private AckLevel ackLevel;

	@Element(name = "shortlink", required = false)
	private Boolean shortLink;

	@Element(name = "clickurl", required = false)
	private String clickUrl;

	/**
	 * Written by DateConverter as "yyyy-MM-dd HH:mm:ss" in GMT.
	 */
	@Element(name = "scheduled", required = false)
	private Date scheduled;

	@Element(name = "longmessage", required = false)
	private Boolean longMessage;

	@Element(name = "crt", required = false)
	private String crt;

	@Element(name = "ucs2", required = false)
	private Boolean ucs2;

	@Element(name = "nofilter", required = false)
	private Boolean noFilter;

	/**
	 * Every argument is stored as given; any left null is omitted from the XML.
	 */
	public SMSData(List<Recipient> recipients, String message, String tpoa, String subId,
	               String label, Boolean test, String ackUrl, AckLevel ackLevel, Boolean shortLink,
	               String clickUrl, Date scheduled, Boolean longMessage, String crt, Boolean ucs2,
	               Boolean noFilter) {
		this.recipients = recipients;
		this.message = message;
		this.tpoa = tpoa;
		this.subId = subId;
		this.label = label;
		this.test = test;
		this.ackUrl = ackUrl;
		this.ackLevel = ackLevel;
		this.shortLink = shortLink;
		this.clickUrl = clickUrl;
		this.scheduled = scheduled;
		this.longMessage = longMessage;
		this.crt = crt;
		this.ucs2 = ucs2;
		this.noFilter = noFilter;
	}

	/**
	 * One destination number, written as a "recipient" element holding its "msisdn".
	 */
	@Root(name = "recipient")
	public static class Recipient {

		/**
		 * Required, unlike every SMSData field.
		 */
		@Element(name = "msisdn")
		private String msisdn;

		public Recipient(String msisdn) {
			this.msisdn = msisdn;
		}
	}

	/**
	 * How far delivery acknowledgements are reported to the ack URL; written as its value.
	 */
	public enum AckLevel {
		/**
		 * These strings are the wire values; AckLevelConverter matches on them, not on the
		 * constant names.
		 */
		GATEWAY("gateway"),
		OPERATOR("operator"),
		HANDSET("handset");

		private final String value;

		AckLevel(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
