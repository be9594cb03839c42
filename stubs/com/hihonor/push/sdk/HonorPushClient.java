/*
 * Stand-in for Honor's push SDK: the app's end of Honor's on-device push service, played by
 * pushstub.DevicePushService. The service is there on a HONOR device; getPushToken answers the token later, or a
 * failure before init or without the service.
 */
package com.hihonor.push.sdk;

import android.content.Context;

import pushstub.DevicePushService;

public final class HonorPushClient {
    static final int NOT_INITIALIZED = 8001;
    static final int NO_SERVICE = 8002;

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private Context appContext;

    private HonorPushClient() {}

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return DevicePushService.present("honor");
    }

    public void init(Context context, boolean autoInitEnabled) {
        appContext = context.getApplicationContext();
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        final Context context = appContext;
        DevicePushService.later(() -> {
            if (context == null) {
                callback.onFailure(NOT_INITIALIZED, "push client not initialized");
            } else if (!checkSupportHonorPush(context)) {
                callback.onFailure(NO_SERVICE, "push service not available on this device");
            } else {
                callback.onSuccess(DevicePushService.token(context, "honor"));
            }
        });
    }
}
