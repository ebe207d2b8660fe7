/*
 * Checks the factory and the SMS, query and OTP services over real HTTP against the SmsApiStandIn
 * server that StandInTest starts for each test; answer() blocks until a callback fires and returns
 * its result or Throwable. Tests read delivered texts back with standIn.lastMessageTo, which is
 * how they learn the OTP codes. getInstance keeps one factory whatever its arguments, so tests
 * that need other credentials or an env call clear() first.
 */
package com.evtalio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evtalio.android.model.BalanceQueryResponse;
import com.evtalio.android.model.OTPCheckRequest;
import com.evtalio.android.model.OTPRequest;
import com.evtalio.android.model.OTPValidationRequest;
import com.evtalio.android.model.SMSBuilder;
import com.evtalio.android.model.SMSResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.junit.Test;

import retrofit2.HttpException;

public class HttpServicesTest extends StandInTest {

    private static final String PHONE = "34600000009";

    @Test
    public void factoryIsOneInstanceUntilClearAndDebugLogsTraffic() throws Exception {
        final List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Catches what the java.util.logging logger named after OkHttpClient publishes, where the
        // debug traffic log is expected.
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(handler);
        // DEBUG is set before newInstance so this factory is built with logging; the finally block
        // resets it and removes the handler so later tests are unaffected.
        ServiceFactory.DEBUG = true;
        try {
            ServiceFactory factory = ServiceFactory.newInstance(USER, PASSWORD);
            // While an instance exists, other arguments are ignored and the same factory comes
            // back.
            assertSame(factory, ServiceFactory.getInstance("other", "wrong", "env"));
            Object balance = answer((ServiceCallback<BalanceQueryResponse> cb) -> factory.createQueryService().getBalance(cb));
            assertTrue(balance instanceof BalanceQueryResponse);
            // The logged request line shows that the debug log covers this call.
            assertTrue(logged.contains("--> GET " + ServiceFactory.BASE_URL + "balance"));
            // After clear, the next getInstance builds a new factory.
            factory.clear();
            assertNotSame(factory, ServiceFactory.getInstance(USER, PASSWORD));
        } finally {
            ServiceFactory.DEBUG = false;
            Logger.getLogger(OkHttpClient.class.getName()).removeHandler(handler);
        }
    }

    @Test
    public void sendSMSDeliversToEveryRecipient() throws Exception {
        SMSService sms = ServiceFactory.getInstance(USER, PASSWORD).createSMSService();
        SMSResponse response = (SMSResponse) answer((ServiceCallback<SMSResponse> cb) -> sms.sendSMS(new SMSBuilder()
                .setRecipients(Arrays.asList("34600000001", "34600000002"))
                .setMessage("Hello there")
                .createSMSData(), cb));
        // Code 0 means the SMS was accepted, and both recipients got the same text.
        assertEquals(0, response.code);
        assertEquals("Hello there", standIn.lastMessageTo("34600000001"));
        assertEquals("Hello there", standIn.lastMessageTo("34600000002"));
    }

    @Test
    public void balanceIsTheCreditsLeft() throws Exception {
        QueryService query = ServiceFactory.getInstance(USER, PASSWORD).createQueryService();
        BalanceQueryResponse balance = (BalanceQueryResponse) answer((ServiceCallback<BalanceQueryResponse> cb) -> query.getBalance(cb));
        // A delta of 0 means the balance must equal CREDITS exactly.
        assertEquals(CREDITS, balance.balance, 0);
    }

    @Test
    public void sendCodeDeliversTheMessageWithACode() throws Exception {
        OTPService otp = ServiceFactory.getInstance(USER, PASSWORD).createOTPService();
        // The template's %CODE% comes back as six digits in the delivered text.
        assertEquals(true, answer((ServiceCallback<Boolean> cb) -> otp.sendCode(new OTPRequest(PHONE, "Code: %CODE%", "Bank"), cb)));
        assertTrue(standIn.lastMessageTo(PHONE).matches("Code: \\d{6}"));
    }

    @Test
    public void resendCodeDeliversThePendingCodeAgain() throws Exception {
        OTPService otp = ServiceFactory.getInstance(USER, PASSWORD).createOTPService();
        // With no code pending, resend answers false; after a send, it delivers the same text
        // again rather than a new code.
        assertEquals(false, answer((ServiceCallback<Boolean> cb) -> otp.resendCode(new OTPRequest(PHONE), cb)));
        answer((ServiceCallback<Boolean> cb) -> otp.sendCode(new OTPRequest(PHONE), cb));
        String first = standIn.lastMessageTo(PHONE);
        assertEquals(true, answer((ServiceCallback<Boolean> cb) -> otp.resendCode(new OTPRequest(PHONE), cb)));
        assertEquals(first, standIn.lastMessageTo(PHONE));
    }

    @Test
    public void validateCodeAcceptsOnlyTheSentCode() throws Exception {
        OTPService otp = ServiceFactory.getInstance(USER, PASSWORD).createOTPService();
        answer((ServiceCallback<Boolean> cb) -> otp.sendCode(new OTPRequest(PHONE, "%CODE%", null), cb));
        String code = standIn.lastMessageTo(PHONE);
        // Appending a digit makes a wrong code, which must be refused before the right one is
        // accepted.
        assertEquals(false, answer((ServiceCallback<Boolean> cb) -> otp.validateCode(new OTPValidationRequest(PHONE, code + "0"), cb)));
        assertEquals(true, answer((ServiceCallback<Boolean> cb) -> otp.validateCode(new OTPValidationRequest(PHONE, code), cb)));
    }

    @Test
    public void checkCodeAnswersTrueOnlyForAVerifiedNumber() throws Exception {
        OTPService otp = ServiceFactory.getInstance(USER, PASSWORD).createOTPService();
        answer((ServiceCallback<Boolean> cb) -> otp.sendCode(new OTPRequest(PHONE, "%CODE%", null), cb));
        // A code that was sent but not yet validated leaves the number unverified.
        assertEquals(false, answer((ServiceCallback<Boolean> cb) -> otp.checkCode(new OTPCheckRequest(PHONE), cb)));
        String code = standIn.lastMessageTo(PHONE);
        answer((ServiceCallback<Boolean> cb) -> otp.validateCode(new OTPValidationRequest(PHONE, code), cb));
        assertEquals(true, answer((ServiceCallback<Boolean> cb) -> otp.checkCode(new OTPCheckRequest(PHONE), cb)));
    }

    @Test
    public void envReachesEveryOTPCall() throws Exception {
        ServiceFactory staging = ServiceFactory.getInstance(USER, PASSWORD, "staging");
        answer((ServiceCallback<Boolean> cb) -> staging.createOTPService().sendCode(new OTPRequest(PHONE, "%CODE%", null), cb));
        String code = standIn.lastMessageTo(PHONE);
        // The factory is cleared so the next getInstance builds one without env; a code sent under
        // staging then fails to validate there.
        staging.clear();
        OTPService noEnv = ServiceFactory.getInstance(USER, PASSWORD).createOTPService();
        assertEquals(false, answer((ServiceCallback<Boolean> cb) -> noEnv.validateCode(new OTPValidationRequest(PHONE, code), cb)));
        // Cleared again so the staging factory is rebuilt; the same code then validates, and the
        // number checks as verified.
        ServiceFactory.getInstance(USER, PASSWORD).clear();
        OTPService otp = ServiceFactory.getInstance(USER, PASSWORD, "staging").createOTPService();
        assertEquals(true, answer((ServiceCallback<Boolean> cb) -> otp.validateCode(new OTPValidationRequest(PHONE, code), cb)));
        assertEquals(true, answer((ServiceCallback<Boolean> cb) -> otp.checkCode(new OTPCheckRequest(PHONE), cb)));
    }

    @Test
    public void smsWithoutRecipientOrMessageIsRefused() throws Exception {
        SMSService sms = ServiceFactory.getInstance(USER, PASSWORD).createSMSService();
        SMSResponse noRecipient = (SMSResponse) answer((ServiceCallback<SMSResponse> cb) -> sms.sendSMS(new SMSBuilder()
                .setMessage("Hello").createSMSData(), cb));
        SMSResponse noMessage = (SMSResponse) answer((ServiceCallback<SMSResponse> cb) -> sms.sendSMS(new SMSBuilder()
                .setRecipient(PHONE).setMessage("").createSMSData(), cb));
        // Refusals still reach onSuccess because the HTTP call succeeds; the non-zero code carries
        // the refusal, and nothing is delivered.
        assertNotEquals(0, noRecipient.code);
        assertNotEquals(0, noMessage.code);
        assertNull(standIn.lastMessageTo(PHONE));
    }

    @Test
    public void wrongCredentialsAndAnUnreachableServerReachOnError() throws Exception {
        ServiceFactory wrong = ServiceFactory.getInstance(USER, "wrong");
        Object refused = answer((ServiceCallback<BalanceQueryResponse> cb) -> wrong.createQueryService().getBalance(cb));
        // A 401 status reaches onError as an HttpException, by way of CallbackAdapter.
        assertEquals(401, ((HttpException) refused).code());
        // With the server stopped, the request itself fails, and the IOException reaches onError.
        standIn.stop();
        Object failed = answer((ServiceCallback<Boolean> cb) -> wrong.createOTPService().checkCode(new OTPCheckRequest(PHONE), cb));
        assertTrue(failed instanceof IOException);
    }
}
