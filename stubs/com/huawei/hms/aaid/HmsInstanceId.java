/*
 * Stand-in for Huawei's HMS push SDK: the app's end of Huawei's on-device push service, played by
 * pushstub.DevicePushService. getToken blocks and returns the token on a HUAWEI device, else throws ApiException.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

import pushstub.DevicePushService;

public final class HmsInstanceId {
    static final int NO_SERVICE = 907135000;

    private final Context appContext;

    private HmsInstanceId(Context appContext) {
        this.appContext = appContext;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (!DevicePushService.present("huawei")) {
            throw new ApiException(NO_SERVICE, "HMS Core not available on this device");
        }
        return DevicePushService.token(appContext, "huawei");
    }
}
