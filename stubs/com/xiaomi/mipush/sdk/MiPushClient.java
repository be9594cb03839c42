/*
 * Stand-in for Xiaomi's push SDK: the app's end of Xiaomi's on-device push service, played by
 * pushstub.DevicePushService. The service is there on a Xiaomi, Redmi or POCO device; registration issues the regId
 * later, and getRegId returns it once issued (null before, or without the service).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import pushstub.DevicePushService;

public final class MiPushClient {
    private MiPushClient() {}

    public static boolean shouldUseMIUIPush(Context context) {
        return DevicePushService.present("xiaomi", "redmi", "poco");
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Context appContext = context.getApplicationContext();
        if (shouldUseMIUIPush(appContext)) {
            DevicePushService.later(() -> DevicePushService.token(appContext, "xiaomi"));
        }
    }

    public static String getRegId(Context context) {
        return shouldUseMIUIPush(context) ? DevicePushService.issuedToken(context, "xiaomi") : null;
    }

    public static void setAlias(Context context, String alias, String category) {
        DevicePushService.prefs(context, "xiaomi").edit().putString("alias", alias).apply();
    }

    public static void setUserAccount(Context context, String account, String category) {
        DevicePushService.prefs(context, "xiaomi").edit().putString("account", account).apply();
    }
}
