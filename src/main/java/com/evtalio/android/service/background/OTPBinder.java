/*
 * Binder interface that extends IBinder so callers can also hand it an OTPService.
 */
package com.evtalio.android.service.background;

import android.os.IBinder;

import com.evtalio.android.service.OTPService;

/**
 * Service binder
 */
public interface OTPBinder extends IBinder {
    void setOTPService(OTPService service);
}
