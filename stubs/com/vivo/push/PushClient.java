/*
 * Stand-in for vivo's push SDK: the app's end of vivo's on-device push service, played by
 * pushstub.DevicePushService. The service is there on a vivo device. turnOnPush answers state 0 and broadcasts the
 * regId to the app's own package; without the service every answer is a non-zero state.
 */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import pushstub.DevicePushService;

public final class PushClient {
    static final int NO_SERVICE = 101;
    static final int NOT_TURNED_ON = 102;

    private static PushClient instance;

    private final Context appContext;
    private PushConfig config;
    private boolean turnedOn;

    private PushClient(Context appContext) {
        this.appContext = appContext;
    }

    /** One client per app. */
    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSupport() {
        return DevicePushService.present("vivo");
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public void turnOnPush(IPushActionListener listener) {
        DevicePushService.later(() -> {
            if (!isSupport()) {
                listener.onStateChanged(NO_SERVICE);
                return;
            }
            turnedOn = true;
            Intent broadcast = new Intent(OpenClientPushMessageReceiver.ACTION)
                .setPackage(appContext.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, DevicePushService.token(appContext, "vivo"));
            appContext.sendBroadcast(broadcast);
            listener.onStateChanged(0);
        });
    }

    public void getRegId(IPushQueryActionListener listener) {
        DevicePushService.later(() -> {
            if (turnedOn && isSupport()) {
                listener.onSuccess(DevicePushService.token(appContext, "vivo"));
            } else {
                listener.onFail(isSupport() ? NOT_TURNED_ON : NO_SERVICE);
            }
        });
    }

    public void bindAlias(String alias, IPushActionListener listener) {
        DevicePushService.later(() -> listener.onStateChanged(turnedOn && isSupport() ? 0 : NOT_TURNED_ON));
    }
}
