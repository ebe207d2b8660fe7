package com.evtalio.android.service;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Hands the outcome of a Retrofit call to a {@link ServiceCallback}.
 */
class CallbackAdapter<T> implements Callback<T> {

	private final ServiceCallback<T> serviceCallback;

	CallbackAdapter(ServiceCallback<T> serviceCallback) {
		this.serviceCallback = serviceCallback;
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		// An HTTP error status (401 for wrong credentials, for example) is an error, not a result.
		if (response.isSuccessful()) {
			// body() is null when the converter returned null, e.g. an empty OTP answer.
			serviceCallback.onSuccess(response.body());
		} else {
			serviceCallback.onError(new HttpException(response));
		}
	}

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		// Network failures and conversion errors, such as non-numeric text in a Boolean element,
		// arrive here.
		serviceCallback.onError(t);
	}
}
