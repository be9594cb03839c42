/*
 * Holds the vivo registration state in the vivo_push SharedPreferences. It is written by the
 * plugin's listeners and by VivoPushReceiver, and read back by VivoPushPlugin.resultFor.
 */
package com.dorritor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

final class VivoPushStore {
    static final String PREFS = "vivo_push";
    static final String KEY_REG_ID = "reg_id";
    static final String KEY_LAST_RESULT = "last_result";
    static final String TAG = "DHW-VivoPush";

    private VivoPushStore() {}

    /**
     * reg_id changes only when a non-empty id arrives, so status updates never erase it;
     * last_result is replaced on every call, with null stored as empty. apply commits in the
     * background.
     */
    static void saveRegistrationResult(Context context, String regId, String result) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (!TextUtils.isEmpty(regId)) {
            editor.putString(KEY_REG_ID, regId);
        }
        editor.putString(KEY_LAST_RESULT, result == null ? "" : result);
        editor.apply();
        Log.i(TAG, "registration result: " + result);
    }

    /**
     * Returns an empty string until an id has been stored.
     */
    static String readRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
    }

    static String readLastResult(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_RESULT, "");
    }
}
