package com.evtalio.android.service;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class EnvInterceptor implements Interceptor {

	private final String env;

	public EnvInterceptor(String env){
		this.env = env;
	}

	/**
	 * Adds an 'env' query parameter to the outgoing request (if the 'env' param is not empty)
	 */
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();

		// Null or empty env leaves the URL unchanged.
		if (env == null || env.length() <= 0){
			return chain.proceed(originalRequest);
		}

		HttpUrl newUrl = originalRequest.url().newBuilder()
				.addQueryParameter("env", env).build();
		Request newRequest = originalRequest.newBuilder()
				.url(newUrl).build();
		return chain.proceed(newRequest);
	}
}
