/*
 * Exposes MiPushClient to JavaScript as the Capacitor plugin XiaomiPush. After consent, init only
 * requires a Xiaomi-family device by name and has no credential or SDK support check. It registers
 * in the main process and sets the optional alias as both alias and user account. The reg id is
 * read from the xiaomi_push preferences first, and from MiPushClient.getRegId when none is stored.
 */
package com.dorritor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

@CapacitorPlugin(name = "XiaomiPush")
public class XiaomiPushPlugin extends Plugin {
    static final String PREFS = "xiaomi_push";
    static final String KEY_REG_ID = "reg_id";
    static final String KEY_LAST_RESULT = "last_result";
    static final String TAG = "DHW-XiaomiPush";

    /**
     * Passed straight to registerPush with no emptiness check.
     */
    private static final String APP_ID = "YOUR_XIAOMI_APP_ID";
    private static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";

    @PluginMethod
    public void init(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();

        if (!VendorPushDetector.hasPrivacyConsent(context)) {
            result.put("supported", false);
            result.put("reason", "privacy_not_accepted");
            result.put("vendor", "xiaomi");
            call.resolve(result);
            return;
        }

        // Uses the name check rather than isXiaomiSupported, so shouldUseMIUIPush is not consulted
        // here.
        if (!VendorPushDetector.isXiaomiDevice()) {
            result.put("supported", false);
            result.put("reason", "not_xiaomi_device");
            result.put("vendor", "xiaomi");
            result.put("manufacturer", Build.MANUFACTURER);
            call.resolve(result);
            return;
        }

        // In a secondary process, registration and alias setup are skipped, but the call still
        // resolves supported=true.
        if (isMainProcess(context)) {
            NotificationPermissionPlugin.ensureDefaultChannels(context);
            saveRegistrationResult(
                context,
                "",
                "registerPush called, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND
            );
            // setAlias and setUserAccount are issued right after registerPush, with a null third
            // argument.
            MiPushClient.registerPush(context, APP_ID, APP_KEY);

            String alias = call.getString("alias", "");
            if (!TextUtils.isEmpty(alias)) {
                MiPushClient.setAlias(context, alias, null);
                MiPushClient.setUserAccount(context, alias, null);
            }
        }

        // A stored id wins over the SDK's; getRegId may return null, hence the null check when the
        // result is built.
        String regId = readRegId(context);
        if (TextUtils.isEmpty(regId)) {
            regId = MiPushClient.getRegId(context);
        }

        result.put("supported", true);
        result.put("vendor", "xiaomi");
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("regId", regId == null ? "" : regId);
        result.put("lastResult", context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_RESULT, ""));
        call.resolve(result);
    }

    /**
     * Makes no consent check and starts no SDK request. It only reads the stored id or falls back
     * to getRegId, and supported is the device-name test alone.
     */
    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        Context context = getContext();
        String regId = readRegId(context);
        if (TextUtils.isEmpty(regId)) {
            regId = MiPushClient.getRegId(context);
        }

        JSObject result = new JSObject();
        result.put("supported", VendorPushDetector.isXiaomiDevice());
        result.put("vendor", "xiaomi");
        result.put("regId", regId == null ? "" : regId);
        result.put("lastResult", context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_RESULT, ""));
        call.resolve(result);
    }

    /**
     * ok only says whether the alias was non-empty, so missing consent or a non-Xiaomi device
     * still gives ok=true; no vendor field is set.
     */
    @PluginMethod
    public void setAlias(PluginCall call) {
        String alias = call.getString("alias", "");
        if (!TextUtils.isEmpty(alias) &&
            VendorPushDetector.hasPrivacyConsent(getContext()) &&
            VendorPushDetector.isXiaomiDevice()) {
            MiPushClient.setAlias(getContext(), alias, null);
            MiPushClient.setUserAccount(getContext(), alias, null);
        }

        JSObject result = new JSObject();
        result.put("ok", !TextUtils.isEmpty(alias));
        call.resolve(result);
    }

    /**
     * A non-empty regId replaces the stored one, and last_result is always overwritten, with null
     * stored as empty.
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

    private static String readRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
    }

    /**
     * Uses the same pid and process-name test as the other push plugins; an unavailable
     * ActivityManager or process list counts as the main process.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        int pid = android.os.Process.myPid();
        if (runningProcesses == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.pid == pid && packageName.equals(processInfo.processName)) {
                return true;
            }
        }
        return false;
    }
}
