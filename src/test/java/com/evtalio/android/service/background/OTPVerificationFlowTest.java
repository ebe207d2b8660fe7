/*
 * Drives automatic verification under Robolectric: an SMS_RECEIVED intent holding a built PDU goes
 * to the factory's OTPSMSReceiver, which starts DefaultOTPVerificationService with the code it
 * read. That service's success broadcast reaches the receiver registered before each test, which
 * sets verified. Robolectric records started services without running them, so each test builds
 * and starts the service itself and idles the main looper until the outcome shows. The tests also
 * cover an OTPService injected through the binder, senders other than the expected one, and a
 * wrong code.
 */
package com.evtalio.android.service.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evtalio.android.model.OTPCheckRequest;
import com.evtalio.android.model.OTPRequest;
import com.evtalio.android.model.OTPValidationRequest;
import com.evtalio.android.service.OTPService;
import com.evtalio.android.service.ServiceCallback;
import com.evtalio.android.service.ServiceFactory;
import com.evtalio.android.service.StandInTest;
import com.evtalio.android.service.background.impl.DefaultOTPVerificationService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OTPVerificationFlowTest extends StandInTest {

    private static final String SENDER = "12345";
    private static final String TEMPLATE = "Your code: %CODE%. Do not share it";
    private static final String PHONE = "34600000009";

    private Application app;
    /**
     * Set by the app callback; it is atomic because the test loop reads it.
     */
    private final AtomicBoolean verified = new AtomicBoolean();

    @Before
    public void registerSuccessReceiver() {
        app = RuntimeEnvironment.getApplication();
        // The receiver is registered before each test with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach it.
        app.registerReceiver(ServiceFactory.getInstance(USER, PASSWORD).createOTPVerificationSuccessReceiver(() -> verified.set(true)),
                new IntentFilter(OTPVerificationSuccessReceiver.ACTION_VERIFICATION_SUCCESS), Context.RECEIVER_NOT_EXPORTED);
    }

    /** An SMS-DELIVER PDU from a numeric sender with a UCS-2 body */
    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes.
        out.write(sender.length());
        out.write(0x81);
        // An odd digit count is padded with F so the digits pair up; each pair is then written as
        // one byte with its two digits swapped.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x08);
        out.write(new byte[]{0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The body's length is its UTF-16BE byte count, written as one byte.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static Intent smsReceived(byte[]... pdus) {
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus);
    }

    /** Runs the main looper, where broadcasts are delivered, until done or five seconds pass */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop stops as soon as done holds; on timeout it just returns, and the caller's
        // assert reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void codeSmsIsVerifiedAndTheAppIsCalledBack() throws Exception {
        ServiceFactory factory = ServiceFactory.getInstance(USER, PASSWORD);
        OTPService otp = factory.createOTPService();
        // Sending first leaves a pending code on the server and the exact SMS text to feed to the
        // receiver.
        answer((ServiceCallback<Boolean> cb) -> otp.sendCode(new OTPRequest(PHONE, TEMPLATE, SENDER), cb));

        factory.createOTPSMSReceiver(SENDER, TEMPLATE, PHONE).onReceive(app, smsReceived(pdu(SENDER, standIn.lastMessageTo(PHONE))));
        // The receiver's service start is only recorded, so the service is built and started from
        // that intent with startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DefaultOTPVerificationService.class, started).create().startCommand(0, 1);
        idleUntil(verified::get);

        assertTrue(verified.get());
        // The server now reports the number as verified.
        assertEquals(true, answer((ServiceCallback<Boolean> cb) -> otp.checkCode(new OTPCheckRequest(PHONE), cb)));
    }

    @Test
    public void injectedOTPServiceIsUsed() throws Exception {
        // A one-slot array lets the anonymous class record the request.
        final OTPValidationRequest[] validated = new OTPValidationRequest[1];
        OTPService injected = new OTPService() {
            @Override
            public void validateCode(OTPValidationRequest request, ServiceCallback<Boolean> callback) {
                validated[0] = request;
                callback.onSuccess(true);
            }

            @Override
            public void sendCode(OTPRequest request, ServiceCallback<Boolean> callback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void resendCode(OTPRequest request, ServiceCallback<Boolean> callback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void checkCode(OTPCheckRequest request, ServiceCallback<Boolean> callback) {
                throw new UnsupportedOperationException();
            }
        };
        Intent intent = new Intent(app, DefaultOTPVerificationService.class);
        // The wrong password and null env mean success can only come from the injected service,
        // since a factory-built one would be refused with these credentials.
        OTPVerificationService.putExtras(intent, USER, "wrong", null, PHONE, "123456");
        ServiceController<DefaultOTPVerificationService> service = Robolectric.buildService(DefaultOTPVerificationService.class, intent).create();
        ((OTPBinder) service.get().onBind(intent)).setOTPService(injected);
        // The service is injected before startCommand because onStartCommand reads otpService
        // once, at its start.
        service.startCommand(0, 1);
        idleUntil(verified::get);

        assertEquals("123456", validated[0].getCode());
        assertEquals(PHONE, validated[0].getPhoneNumber());
        assertTrue(verified.get());
    }

    @Test
    public void receiverTakesOnlyTheExpectedSenderAndCutsTheCodeAtTheTemplateOffset() {
        OTPSMSReceiver receiver = ServiceFactory.getInstance(USER, PASSWORD).createOTPSMSReceiver(SENDER, TEMPLATE, PHONE);
        // The first SMS comes from another sender and must start nothing; the second yields the
        // code cut where %CODE% sits in the template.
        receiver.onReceive(app, smsReceived(pdu("99999", "Your code: 111111. Do not share it")));
        receiver.onReceive(app, smsReceived(pdu(SENDER, "Your code: 654321. Do not share it")));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("654321", started.getStringExtra(OTPVerificationService.EXTRA_CODE));
        assertEquals(PHONE, started.getStringExtra(OTPVerificationService.EXTRA_PHONE_NUMBER));
        // Only one service start was recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wrongCodeBringsNoCallback() throws Exception {
        OTPService otp = ServiceFactory.getInstance(USER, PASSWORD).createOTPService();
        answer((ServiceCallback<Boolean> cb) -> otp.sendCode(new OTPRequest(PHONE, TEMPLATE, SENDER), cb));
        Intent intent = new Intent(app, DefaultOTPVerificationService.class);
        // 12345x cannot match the six-digit code that was sent.
        OTPVerificationService.putExtras(intent, USER, PASSWORD, null, PHONE, "12345x");
        ServiceController<DefaultOTPVerificationService> service = Robolectric.buildService(DefaultOTPVerificationService.class, intent).create();
        service.startCommand(0, 1);
        // Waits for stopSelf, which the service calls after any answer, then checks that no
        // broadcast came.
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(verified.get());
    }
}
