/*
 * Receives vivo push broadcasts: a delivered reg id is saved through VivoPushStore with at most a
 * 12-character prefix in the status line, and notification clicks are only logged.
 */
package com.dorritor.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onReceiveRegId(Context context, String regId) {
        String result = "onReceiveRegId";
        if (!TextUtils.isEmpty(regId)) {
            result += ", regIdPrefix=" + regId.substring(0, Math.min(12, regId.length()));
        }
        // An empty regId leaves the stored id unchanged but still overwrites lastResult.
        VivoPushStore.saveRegistrationResult(context.getApplicationContext(), regId, result);
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        Log.i(VivoPushStore.TAG, "notification clicked: " + (message == null ? "" : message.toString()));
    }
}
