/*
 * Turns a balance request into an enqueued Retrofit call, and CallbackAdapter hands the result or
 * error to the caller's ServiceCallback.
 */
package com.evtalio.android.service;

import com.evtalio.android.model.BalanceQueryResponse;

import retrofit2.Call;

class QueryServiceImpl implements QueryService {
	RetrofitQueryService retrofitQueryService;

	protected QueryServiceImpl(RetrofitQueryService retrofitQueryService) {
		this.retrofitQueryService = retrofitQueryService;
	}

	@Override
	public void getBalance(ServiceCallback<BalanceQueryResponse> serviceCallback) {
		Call<BalanceQueryResponse> call = retrofitQueryService.getBalance();
		// enqueue returns at once, and the callback runs when the answer arrives.
		call.enqueue( new CallbackAdapter<>(serviceCallback) );
	}
}
