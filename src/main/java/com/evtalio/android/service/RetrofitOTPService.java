package com.evtalio.android.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * Answers are plain text ("1" or "true" for true). Null parameters are left out of the URL; the
 * factory's env is added by EnvInterceptor.
 */
interface RetrofitOTPService {

	/**
	 * All four return Boolean because otpRetrofit converts only Boolean and Void; any other type
	 * fails when the method is first called.
	 */
	@Headers("X-EvtaLio-Auth: Query")
	@GET("otp/sendCode")
	Call<Boolean> sendCode(@Query("phone_number") String phoneNumber, @Query("env") String env,
	                       @Query("message") String message, @Query("sender") String sender);

	@Headers("X-EvtaLio-Auth: Query")
	@GET("otp/resendCode")
	Call<Boolean> resendCode(@Query("phone_number") String phoneNumber, @Query("env") String env,
	                         @Query("message") String message, @Query("sender") String sender);

	@Headers("X-EvtaLio-Auth: Query")
	@GET("otp/validateCode")
	Call<Boolean> validateCode(@Query("phone_number") String phoneNumber, @Query("code") String code,
	                           @Query("env") String env);

	/**
	 * Sends no code; it asks only about the number.
	 */
	@Headers("X-EvtaLio-Auth: Query")
	@GET("otp/checkCode")
	Call<Boolean> checkCode(@Query("phone_number") String phoneNumber, @Query("env") String env);
}
