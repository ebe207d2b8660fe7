/*
 * Serializes SMSData to XML with the shared Simple XML serializer from ServiceFactory and decodes
 * the bytes as UTF-8. The string is then sent through RetrofitSMSService, and the enqueued call
 * delivers SMSResponse through the callback.
 */
package com.evtalio.android.service;

import com.evtalio.android.model.SMSData;
import com.evtalio.android.model.SMSResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.simpleframework.xml.Serializer;

import retrofit2.Call;

class SMSServiceImpl implements SMSService {

	RetrofitSMSService retrofitSMSService;
	private final Serializer serializer;

	protected SMSServiceImpl(RetrofitSMSService retrofitSMSService) {
		this.retrofitSMSService = retrofitSMSService;
		serializer = ServiceFactory.SimpleXmlSerializerFactory.getSerializerInstance();
	}

	@Override
	public void sendSMS( SMSData smsData, ServiceCallback<SMSResponse> serviceCallback) {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			serializer.write(smsData, os);
		} catch (Exception e) {
			// A serialization failure is reported to the callback, and no request is sent.
			serviceCallback.onError(e);
			return;
		}

		String xml = new String(os.toByteArray(), Charset.forName("UTF-8"));

		Call<SMSResponse> call = retrofitSMSService.sendSMS(xml);
		call.enqueue( new CallbackAdapter<>(serviceCallback) );

	}
}
