package com.evtalio.android.service;

import com.evtalio.android.model.SMSData;
import com.evtalio.android.model.SMSResponse;

/**
 * Returns at once; an answer with a non-zero code still arrives in onSuccess.
 */
public interface SMSService {

    /** Send a transactional SMS; build it with SMSBuilder */
    void sendSMS(SMSData smsData, ServiceCallback<SMSResponse> serviceCallback);
}
