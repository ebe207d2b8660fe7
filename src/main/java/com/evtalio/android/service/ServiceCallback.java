package com.evtalio.android.service;

/**
 * Receives the result of an asynchronous service call.
 */
public interface ServiceCallback<T> {

    /** The server answered; result is the converted body */
    void onSuccess(T result);

    /** The server answered with an HTTP error, or the request failed */
    void onError(Throwable error);
}
