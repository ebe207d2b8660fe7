package com.evtalio.android.service;

import static org.junit.Assert.assertNotNull;

import com.evtalio.stub.SmsApiStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the stand-in API server on a free port and points the library at it.
 */
public abstract class StandInTest {

    protected static final String USER = "user";
    protected static final String PASSWORD = "secret";
    protected static final int CREDITS = 10;

    protected SmsApiStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads it back.
        standIn = new SmsApiStandIn(0, USER, PASSWORD, CREDITS);
        standIn.start();
        ServiceFactory.BASE_URL = "http://127.0.0.1:" + standIn.getPort() + "/";
    }

    @After
    public void stopStandIn() {
        // Drops the shared factory so the next test builds one against its own BASE_URL.
        ServiceFactory.getInstance(USER, PASSWORD).clear();
        standIn.stop();
    }

    public interface Call<T> {
        void start(ServiceCallback<T> callback);
    }

    /**
     * Runs an asynchronous service call and waits for what it hands to its callback: the result,
     * or the Throwable given to onError.
     */
    protected static <T> Object answer(Call<T> call) throws InterruptedException {
        // Results are wrapped in an array because a BlockingQueue refuses null, and onSuccess may
        // get null.
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        call.start(new ServiceCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answers.add(new Object[]{result});
            }

            @Override
            public void onError(Throwable error) {
                answers.add(new Object[]{error});
            }
        });
        // Waits at most 10 seconds; no answer fails the test.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer[0];
    }
}
