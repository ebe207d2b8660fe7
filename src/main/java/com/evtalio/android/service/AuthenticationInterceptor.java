/*
 * Rewrites outgoing OkHttp requests according to the marker header X-EvtaLio-Auth. If its value
 * contains "Query", the stored username and password are appended as query parameters. If it
 * contains "Basic", an Authorization header is added instead. The marker is removed in both cases,
 * and requests without it pass through unchanged.
 */
package com.evtalio.android.service;

import android.util.Base64;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthenticationInterceptor implements Interceptor {

	private String username;
	private String password;

	public AuthenticationInterceptor(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Adds a basic authentication header or a username/password query parameter to the outgoing request.
	 */
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();

		String authHeader = originalRequest.header("X-EvtaLio-Auth");
		if (authHeader == null) {
			return chain.proceed(originalRequest);
		}
		// Query is tested first, so a marker containing both words gets query parameters and no
		// Authorization header.
		if (authHeader.contains("Query")) {
			HttpUrl newUrl = originalRequest.url().newBuilder()
					.addQueryParameter("username", username)
					.addQueryParameter("password", password).build();

			// Removing the marker keeps it out of the request that is actually sent.
			Request newRequest = originalRequest.newBuilder()
			                                    .removeHeader("X-EvtaLio-Auth")
			                                    .url(newUrl).build();
			return chain.proceed(newRequest);
		}
		if (authHeader.contains("Basic")) {
			Request newRequest = originalRequest.newBuilder()
			                                    .removeHeader("X-EvtaLio-Auth")
			                                    .addHeader("Authorization", buildBasicAuthorizationCredentials()).build();

			return chain.proceed(newRequest);
		}

		// A marker is present but matches neither word, so it stays on the request.
		return chain.proceed(originalRequest); // skip
	}

	/**
	 * Builds a valid Authorization header value containing the username and password
	 */
	private String buildBasicAuthorizationCredentials() {
		String userAndPassword = username + ":" + password;
		// NO_WRAP keeps the Base64 text on one line, as a header value requires. getBytes uses the
		// platform default charset.
		return "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
	}
}
