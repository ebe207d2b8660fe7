/*
 * Retrofit declaration of the balance GET; the Basic marker makes AuthenticationInterceptor add an
 * Authorization header.
 */
package com.evtalio.android.service;

import com.evtalio.android.model.BalanceQueryResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface RetrofitQueryService {

	@Headers("X-EvtaLio-Auth: Basic")
	@GET("balance")
	Call<BalanceQueryResponse> getBalance();
}
