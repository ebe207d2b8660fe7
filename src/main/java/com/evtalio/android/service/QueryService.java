/*
 * Asynchronous balance query whose answer or error reaches the given callback.
 */
package com.evtalio.android.service;

import com.evtalio.android.model.BalanceQueryResponse;

public interface QueryService {

    /** Query the account's balance */
    void getBalance(ServiceCallback<BalanceQueryResponse> serviceCallback);
}
