package com.dorritor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Shared Huawei storage. A non-empty token replaces the stored one; an empty or null token keeps it.
 * last_result is always overwritten, and null is stored as "". Reads default to "".
 */
final class HuaweiPushStore {
    static final String PREFS = "huawei_push";
    static final String KEY_TOKEN = "token";
    static final String KEY_LAST_RESULT = "last_result";
    static final String TAG = "DHW-HuaweiPush";

    private HuaweiPushStore() {}

    static void saveRegistrationResult(Context context, String token, String result) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (!TextUtils.isEmpty(token)) {
            editor.putString(KEY_TOKEN, token);
        }
        editor.putString(KEY_LAST_RESULT, result == null ? "" : result);
        editor.apply();
        Log.i(TAG, "registration result: " + result);
    }

    static String readToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }

    static String readLastResult(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_RESULT, "");
    }
}
