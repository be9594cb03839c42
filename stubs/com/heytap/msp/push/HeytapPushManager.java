/*
 * Stand-in for OPPO's push SDK: the app's end of OPPO's on-device push service, played by pushstub.DevicePushService.
 * The service is there on an OPPO, realme or OnePlus device; registration answers onRegister(0, token, ...) later,
 * or a non-zero code and no id without the service.
 */
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

import pushstub.DevicePushService;

public final class HeytapPushManager {
    static final int NO_SERVICE = -2;

    private static Context appContext;
    private static ICallBackResultService callback;

    private HeytapPushManager() {}

    public static void init(Context context, boolean debug) {
        appContext = context.getApplicationContext();
    }

    public static boolean isSupportPush(Context context) {
        return DevicePushService.present("oppo", "realme", "oneplus");
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService resultService) {
        appContext = context.getApplicationContext();
        callback = resultService;
        answerRegister();
    }

    /** Answers the kept registration callback again; nothing when none is kept. */
    public static void getRegister() {
        if (callback != null) {
            answerRegister();
        }
    }

    private static void answerRegister() {
        final Context context = appContext;
        final ICallBackResultService target = callback;
        DevicePushService.later(() -> {
            if (isSupportPush(context)) {
                target.onRegister(0, DevicePushService.token(context, "oppo"), context.getPackageName(), null);
            } else {
                target.onRegister(NO_SERVICE, null, context.getPackageName(), null);
            }
        });
    }
}
