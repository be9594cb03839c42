/*
 * Exposes the Heytap push SDK to JavaScript as the Capacitor plugin OppoPush. init checks consent,
 * credentials and device support, then starts registration. getRegistrationId asks the SDK for the
 * id again, and setAlias only acknowledges. Registration is asynchronous, so neither call returns
 * a fresh id. RegistrationCallback later writes the id and a status line into the oppo_push
 * SharedPreferences, and resultFor reads them back on the next call.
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
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.List;

@CapacitorPlugin(name = "OppoPush")
public class OppoPushPlugin extends Plugin {
    static final String PREFS = "oppo_push";
    static final String KEY_REG_ID = "reg_id";
    static final String KEY_LAST_RESULT = "last_result";
    static final String TAG = "DHW-OppoPush";

    /**
     * Checks run in a fixed order: consent, then credentials, then device support, and the first
     * one to fail resolves supported=false with a reason. Otherwise the call resolves at once with
     * the stored regId and lastResult, which may still come from an earlier run because the
     * callback arrives later.
     */
    @PluginMethod
    public void init(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();

        if (!VendorPushDetector.hasPrivacyConsent(context)) {
            result.put("supported", false);
            result.put("reason", "privacy_not_accepted");
            result.put("vendor", "oppo");
            call.resolve(result);
            return;
        }

        // Either credential string being empty gives missing_oppo_credentials; the same two
        // literals are passed to register below, so they must be changed together.
        if (TextUtils.isEmpty("YOUR_OPPO_APP_KEY") || TextUtils.isEmpty("YOUR_OPPO_APP_SECRET")) {
            result.put("supported", false);
            result.put("reason", "missing_oppo_credentials");
            result.put("vendor", "oppo");
            call.resolve(result);
            return;
        }

        // Initializes the manager with the application context so it is set up before the support
        // check and register below.
        HeytapPushManager.init(context.getApplicationContext(), false);
        if (!VendorPushDetector.isOppoSupported(context)) {
            result.put("supported", false);
            result.put("reason", "oppo_push_not_supported");
            result.put("vendor", "oppo");
            result.put("manufacturer", Build.MANUFACTURER);
            call.resolve(result);
            return;
        }

        // In a secondary process nothing is registered, yet the call still resolves
        // supported=true. The status line is saved before register, so lastResult shows the
        // attempt even if no callback ever fires.
        if (isMainProcess(context)) {
            NotificationPermissionPlugin.ensureDefaultChannels(context);
            saveRegistrationResult(
                context,
                "",
                "register called, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND
            );
            HeytapPushManager.register(
                context.getApplicationContext(),
                "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET",
                new RegistrationCallback(context.getApplicationContext())
            );
        }

        result = resultFor(context, true);
        result.put("manufacturer", Build.MANUFACTURER);
        call.resolve(result);
    }

    /**
     * getRegister only asks the SDK for the id; the answer lands in the callback later, so this
     * call returns the value stored earlier. supported reflects device support alone, even when
     * consent is missing and no query is made.
     */
    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        Context context = getContext();
        boolean supported = VendorPushDetector.isOppoSupported(context);
        if (supported && VendorPushDetector.hasPrivacyConsent(context)) {
            HeytapPushManager.init(context.getApplicationContext(), false);
            HeytapPushManager.getRegister();
        }
        call.resolve(resultFor(context, supported));
    }

    /**
     * Makes no SDK call and ignores any alias argument, so every call resolves the same fixed
     * object.
     */
    @PluginMethod
    public void setAlias(PluginCall call) {
        // Alias is handled on the server side for OPPO.
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("vendor", "oppo");
        result.put("reason", "server_side_alias");
        call.resolve(result);
    }

    /**
     * An empty or null regId leaves the stored id untouched, so status-only updates never erase
     * it; last_result is overwritten on every call, with null stored as empty.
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

    private static JSObject resultFor(Context context, boolean supported) {
        JSObject result = new JSObject();
        result.put("supported", supported);
        result.put("vendor", "oppo");
        result.put("regId", context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, ""));
        result.put(
            "lastResult",
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_RESULT, "")
        );
        return result;
    }

    /**
     * Looks for a running-process entry with this pid whose name equals the package name; a
     * secondary process such as "pkg:push" fails the name test. An unavailable ActivityManager or
     * process list counts as the main process, so registration is not skipped.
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

    private static final class RegistrationCallback implements ICallBackResultService {
        private final Context appContext;

        RegistrationCallback(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void onRegister(int responseCode, String regId, String packageName, String callbackParam) {
            String result = "code=" + responseCode + ", package=" + packageName;
            // A non-zero responseCode is treated as failure and the id is blanked, so only a
            // successful registration can replace the stored id.
            if (responseCode != 0) {
                regId = "";
            }
            if (!TextUtils.isEmpty(regId)) {
                // Only a prefix goes into the status line: a 30-character id contributes its first
                // 12 characters, and a 5-character id contributes all 5.
                result += ", regIdPrefix=" + regId.substring(0, Math.min(12, regId.length()));
            }
            saveRegistrationResult(appContext, regId, result);
        }

        @Override
        public void onUnRegister(int responseCode, String packageName, String callbackParam) {
            // The stored reg_id survives unregistering, because saveRegistrationResult ignores an
            // empty id.
            saveRegistrationResult(appContext, "", "unregister code=" + responseCode + ", package=" + packageName);
        }

        @Override
        public void onError(int responseCode, String errorMessage, String packageName, String callbackParam) {
            saveRegistrationResult(
                appContext,
                "",
                "error=" + responseCode + ", message=" + errorMessage + ", package=" + packageName
            );
        }

        @Override
        public void onGetPushStatus(int responseCode, int status) {
            saveRegistrationResult(appContext, "", "pushStatus code=" + responseCode + ", status=" + status);
        }

        @Override
        public void onGetNotificationStatus(int responseCode, int status) {
            saveRegistrationResult(appContext, "", "notificationStatus code=" + responseCode + ", status=" + status);
        }

        @Override
        public void onSetPushTime(int responseCode, String pushTime) {
            saveRegistrationResult(appContext, "", "setPushTime code=" + responseCode + ", pushTime=" + pushTime);
        }
    }
}
