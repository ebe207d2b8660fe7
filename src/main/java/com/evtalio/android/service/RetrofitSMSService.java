package com.evtalio.android.service;

import com.evtalio.android.model.SMSResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Form-encoded POST; the caller passes the SMS already serialized as XML text.
 */
interface RetrofitSMSService {

	/** The SMS goes as its XML in the "xml" form field */
	@FormUrlEncoded
	@Headers("X-EvtaLio-Auth: Basic")
	@POST("sms/send")
	Call<SMSResponse> sendSMS(@Field("xml") String xml);
}
