/*
 * Collects SMS fields through chained setters, each of which stores one value and returns the same
 * builder, and createSMSData then passes all fifteen stored values to the SMSData constructor in a
 * single call. Setters may be called in any order. Each recipient setter replaces the whole
 * recipient list rather than adding to it. Fields that were never set reach SMSData as null or
 * false.
 */
package com.evtalio.android.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SMSBuilder {
    private List<SMSData.Recipient> recipients;
    private String message;
    private String tpoa;
    private String subId;
    private String label;
    private boolean test;
    private String ackUrl;
    private SMSData.AckLevel ackLevel;
    private boolean shortLink;
    private String clickUrl;
    private Date scheduled;
    private boolean longMessage;
    private String crt;
    private boolean ucs2;
    private boolean noFilter;

    /**
     * Wraps each string in its own SMSData.Recipient, keeping input order. An empty list gives an
     * empty recipient list, and a null list throws NullPointerException in the loop.
     */
    public SMSBuilder setRecipients(List<String> recipients) {
        List<SMSData.Recipient> recipientList = new ArrayList<>();
        for (String r : recipients) {
            recipientList.add(new SMSData.Recipient(r));
        }
        // A new list is assigned, so later changes to the caller's string list do not affect the
        // builder.
        this.recipients = recipientList;
        return this;
    }

    /** Sets a recipient */
    public SMSBuilder setRecipient(SMSData.Recipient recipient) {
        // Any earlier recipients are discarded in favour of this one-element list.
        List<SMSData.Recipient> recipients = new ArrayList<>();
        recipients.add(recipient);
        this.recipients = recipients;
        return this;
    }

    /** Sets a recipient */
    public SMSBuilder setRecipient(String recipient) {
        List<SMSData.Recipient> recipients = new ArrayList<>();
        recipients.add(new SMSData.Recipient(recipient));
        this.recipients = recipients;
        return this;
    }

    public SMSBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public SMSBuilder setTpoa(String tpoa) {
        this.tpoa = tpoa;
        return this;
    }

    public SMSBuilder setSubId(String subId) {
        this.subId = subId;
        return this;
    }

    public SMSBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public SMSBuilder setTest(boolean test) {
        this.test = test;
        return this;
    }

    public SMSBuilder setAckUrl(String ackUrl) {
        this.ackUrl = ackUrl;
        return this;
    }

    public SMSBuilder setAckLevel(SMSData.AckLevel ackLevel) {
        this.ackLevel = ackLevel;
        return this;
    }

    public SMSBuilder setShortLink(boolean shortLink) {
        this.shortLink = shortLink;
        return this;
    }

    public SMSBuilder setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
        return this;
    }

    public SMSBuilder setScheduled(Date scheduled) {
        this.scheduled = scheduled;
        return this;
    }

    public SMSBuilder setLongMessage(boolean longMessage) {
        this.longMessage = longMessage;
        return this;
    }

    public SMSBuilder setCrt(String crt) {
        this.crt = crt;
        return this;
    }

    public SMSBuilder setUcs2(boolean ucs2) {
        this.ucs2 = ucs2;
        return this;
    }

    public SMSBuilder setNoFilter(boolean noFilter) {
        this.noFilter = noFilter;
        return this;
    }

    /**
     * Returns the SMS domain object that contains the current data
     */
    public SMSData createSMSData() {
        // Fields are read at call time, so the builder can be changed and called again to produce
        // another SMSData that carries the newer values.
        return new SMSData(recipients, message, tpoa, subId,
                label, test, ackUrl, ackLevel, shortLink,
                clickUrl, scheduled, longMessage, crt, ucs2, noFilter);
    }
}
