package com.evtalio.android.service.background.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.evtalio.android.service.background.OTPSMSReceiver;
import com.evtalio.android.service.background.OTPVerificationService;

/**
 * Verification BROADCAST RECEIVER, to be used in the incoming SMS flux.
 * When a message from the expected sender is received, a new service will be
 * spawned in order to verify the OTP code.
 *
 * Take into account that an OTPVerificationService must be declared in the
 * manifest (use the <service> tag).
 *
 * Use for example DefaultOTPVerificationService. An example would be:
 *
 * <service android:name=".OTPVerificationService"></service>
 *
 * Permissions: add the RECEIVE_SMS permission within the manifest's tag
 * Receiver: declare this receiver within the <application> and use it with ServiceFactory#createOTPSMSReceiver
 *
 * <receiver android:name=".OTPBroadcastReceiver">
 *      <intent-filter>
 *          <action android:name="android.provider.Telephony.SMS_RECEIVED" />
 *      </intent-filter>
 * </receiver>
 */
public class DefaultOTPSMSReceiver extends OTPSMSReceiver {

    private String expectedSender;
    private String messageTemplate;
    private String phoneNumber;
    private final String username;
    private final String password;

    private String env;

    /**
     * Service started per matching SMS; the six-argument constructor defaults it to
     * DefaultOTPVerificationService.
     */
    private Class<? extends OTPVerificationService> serviceClass;

    public DefaultOTPSMSReceiver(String expectedSender, String messageTemplate, String phoneNumber, String username, String password, String env, Class<? extends OTPVerificationService> verificationServiceClass) {
        this.expectedSender = expectedSender;
        this.messageTemplate = messageTemplate;
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.password = password;
        this.env = env;
        this.serviceClass = verificationServiceClass;
    }

    public DefaultOTPSMSReceiver(String expectedSender, String messageTemplate, String phoneNumber, String username, String password, String env) {
        this.expectedSender = expectedSender;
        this.messageTemplate = messageTemplate;
        this.phoneNumber = phoneNumber;
        this.serviceClass = DefaultOTPVerificationService.class;
        this.username = username;
        this.password = password;
        this.env = env;
    }

    /**
     * Override the {@link android.content.BroadcastReceiver#onReceive} method. The method is
     * called when the intent is received. Here the code must be retrieved from
     * the sms message and request another service.
     *
     * @param context   Context in which the receiver is running.
     * @param intent    The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        try {
            if (extras != null) {
                // Assumes a "pdus" array is present; if it is missing, the loop's
                // NullPointerException is caught and logged below.
                Object[] pdusObj = (Object[]) extras.get("pdus");

                // The PDUs are the parts of one SMS: their bodies are joined, and the whole text is
                // checked once, at the last part.
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String senderAddress = currentMessage.getDisplayOriginatingAddress();
                    String message = body.append(currentMessage.getDisplayMessageBody()).toString();

                    Log.d(TAG, "Received SMS from sender: " + senderAddress);

                    if (i == pdusObj.length - 1 && shouldProcessMessage(senderAddress, message)) {
                        // Passes expectedSender, not the actual sender; the default extraction
                        // ignores this argument anyway.
                        String verificationCode = getVerificationCode(expectedSender, message);

                        Log.d(TAG, "OTP received");

                        // start the verification service with the extracted code
                        Intent serviceIntent = new Intent(context, serviceClass);
                        OTPVerificationService.putExtras(serviceIntent, username, password, env, phoneNumber, verificationCode);
                        context.startService(serviceIntent);
                    }
                }

            }
        } catch (Exception e) {
            // Every failure, including a malformed message or code extraction going out of range,
            // is only logged and never rethrown.
            Log.e(TAG, "Exception: " +e.getMessage());
        }
    }

    /**
     * This method will check whether the message received comes from the expected number
     * or not.
     *
     * @param smsSender the sender from the message
     * @param message the body from the message
     * @return true in case we should process the message, false otherwise.
     */
    protected boolean shouldProcessMessage(String smsSender, String message)
    {
        // Exact case-insensitive comparison of the display address; a different number format for
        // the same sender will not match.
        return smsSender.toLowerCase().equals(expectedSender.toLowerCase());
    }

    /**
     * This method will extract the OTP code from the message.
     *
     * @param smsSender the sender from the message
     * @param message the body from the message
     * @return the extracted OTP code from the message.
     */
    protected String getVerificationCode(String smsSender, String message)
    {
        Log.d(TAG, "Extracting code from message");

        final int OTP_CODE_SIZE = 6;

        // The code's offset comes from the template, not the message: with template "Your code:
        // %CODE%" the offset is 11, so the body must use the same prefix length.
        String messageBeforeOtp = message.substring(0, messageTemplate.indexOf("%CODE%"));

        // Always takes exactly six characters after that offset, e.g. body "Your code: 123456"
        // yields "123456"; a shorter body throws StringIndexOutOfBoundsException.
        String code = message.substring(messageBeforeOtp.length(), messageBeforeOtp.length() + OTP_CODE_SIZE);

        Log.d(TAG, "Extracted code from message");

        return code;
    }
}
