/*
 * Runs the library end to end from the command line: it sends one SMS, reads the balance, then
 * sends, validates and checks a one-time code for one number, printing each answer. Every service
 * call is asynchronous, so each step passes a fresh Result as its callback and blocks on get()
 * before the next step starts, which keeps the steps in order. Any error ends the process with
 * status 1.
 */
package com.evtalio.example;

import com.evtalio.android.model.BalanceQueryResponse;
import com.evtalio.android.model.OTPCheckRequest;
import com.evtalio.android.model.OTPRequest;
import com.evtalio.android.model.OTPValidationRequest;
import com.evtalio.android.model.SMSBuilder;
import com.evtalio.android.model.SMSResponse;
import com.evtalio.android.service.ServiceCallback;
import com.evtalio.android.service.ServiceFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Uses the library as an app does: java Example BASE_URL USER PASSWORD
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The base URL is set before the factory is obtained, and the user and password from
        // args[1] and args[2] go to getInstance.
        ServiceFactory.BASE_URL = args[0];
        ServiceFactory factory = ServiceFactory.getInstance(args[1], args[2]);

        // Each call gets its own Result, since its latch opens only once.
        Result<SMSResponse> sent = new Result<>();
        factory.createSMSService().sendSMS(new SMSBuilder()
                .setRecipients(Arrays.asList("34600000001", "34600000002"))
                .setTpoa("Example")
                .setMessage("Hello from the example")
                .createSMSData(), sent);
        SMSResponse response = sent.get();
        System.out.println("SMS answer: code " + response.code + ", " + response.message);

        Result<BalanceQueryResponse> balance = new Result<>();
        factory.createQueryService().getBalance(balance);
        System.out.println("Balance: " + balance.get().balance);

        String phone = "34600000003";
        Result<Boolean> codeSent = new Result<>();
        factory.createOTPService().sendCode(new OTPRequest(phone), codeSent);
        System.out.println("Code sent: " + codeSent.get());

        System.out.print("Type the code sent to " + phone + ": ");
        String code = new BufferedReader(new InputStreamReader(System.in)).readLine();
        Result<Boolean> valid = new Result<>();
        // A null line, when input has ended, is sent as an empty code, and trim drops any spaces
        // typed around the code.
        factory.createOTPService().validateCode(new OTPValidationRequest(phone, code == null ? "" : code.trim()), valid);
        System.out.println("Code valid: " + valid.get());

        Result<Boolean> verified = new Result<>();
        factory.createOTPService().checkCode(new OTPCheckRequest(phone), verified);
        System.out.println("Number verified: " + verified.get());
        // OkHttp's threads would keep the process alive for a minute
        System.exit(0);
    }

    /** Waits for a callback's result; an error ends the example */
    static class Result<T> implements ServiceCallback<T> {
        /**
         * Whichever callback runs first opens this latch, and get() waits on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Plain fields are enough here: they are written before countDown, and the return from
         * await sees those writes.
         */
        private T result;
        private Throwable error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
            done.countDown();
        }

        T get() throws InterruptedException {
            done.await();
            if (error != null) {
                System.out.println("Error: " + error);
                // Exiting here keeps the later steps from running with a null result.
                System.exit(1);
            }
            return result;
        }
    }
}
