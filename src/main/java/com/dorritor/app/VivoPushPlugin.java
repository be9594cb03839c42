/*
 * Exposes the vivo PushClient to JavaScript as the Capacitor plugin VivoPush, with the same
 * consent, credential and device checks as the other push plugins. init turns push on in the main
 * process. When the state is 0, RegistrationListener binds the optional alias and queries the reg
 * id, and VivoPushReceiver may also deliver the id. Every outcome is stored through VivoPushStore
 * and read back by resultFor, so the id reaches JavaScript only on a later init or
 * getRegistrationId call.
 */
package com.dorritor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;

import java.util.List;

@CapacitorPlugin(name = "VivoPush")
public class VivoPushPlugin extends Plugin {
    @PluginMethod
    public void init(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();

        if (!VendorPushDetector.hasPrivacyConsent(context)) {
            result.put("supported", false);
            result.put("reason", "privacy_not_accepted");
            result.put("vendor", "vivo");
            call.resolve(result);
            return;
        }

        // Either credential string being empty gives missing_vivo_credentials and stops before any
        // PushClient use.
        if (TextUtils.isEmpty("YOUR_VIVO_APP_ID") || TextUtils.isEmpty("YOUR_VIVO_API_KEY")) {
            result.put("supported", false);
            result.put("reason", "missing_vivo_credentials");
            result.put("vendor", "vivo");
            call.resolve(result);
            return;
        }

        PushClient pushClient = PushClient.getInstance(context.getApplicationContext());
        if (!VendorPushDetector.isVivoSupported(context)) {
            result.put("supported", false);
            result.put("reason", "vivo_push_not_supported");
            result.put("vendor", "vivo");
            result.put("manufacturer", Build.MANUFACTURER);
            call.resolve(result);
            return;
        }

        // Outside the main process nothing is started, yet the call resolves supported=true. If
        // initialize fails, the failure is recorded in lastResult but turnOnPush is still
        // attempted.
        if (isMainProcess(context)) {
            NotificationPermissionPlugin.ensureDefaultChannels(context);
            // The alias is captured in the listener and bound only after turnOnPush reports state
            // 0.
            String alias = call.getString("alias", "");
            VivoPushStore.saveRegistrationResult(
                context,
                "",
                "turnOnPush called, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND
            );
            initializePushClient(context.getApplicationContext(), pushClient);
            pushClient.turnOnPush(new RegistrationListener(context.getApplicationContext(), alias));
        }

        result = resultFor(context, true);
        result.put("manufacturer", Build.MANUFACTURER);
        call.resolve(result);
    }

    /**
     * queryRegId is asynchronous, so the result carries the id stored before this call; the fresh
     * id is saved for the next read.
     */
    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        Context context = getContext();
        boolean supported = VendorPushDetector.isVivoSupported(context);
        if (supported && VendorPushDetector.hasPrivacyConsent(context)) {
            PushClient pushClient = PushClient.getInstance(context.getApplicationContext());
            initializePushClient(context.getApplicationContext(), pushClient);
            queryRegId(context.getApplicationContext(), pushClient);
        }
        call.resolve(resultFor(context, supported));
    }

    /**
     * Binds only when the alias is non-empty, consent is given and the device is supported. ok
     * reflects only the non-empty test, and the bind outcome arrives later as lastResult.
     */
    @PluginMethod
    public void setAlias(PluginCall call) {
        String alias = call.getString("alias", "");
        if (!TextUtils.isEmpty(alias) &&
            VendorPushDetector.hasPrivacyConsent(getContext()) &&
            VendorPushDetector.isVivoSupported(getContext())) {
            PushClient.getInstance(getContext().getApplicationContext()).bindAlias(alias, state ->
                VivoPushStore.saveRegistrationResult(getContext(), "", "bindAlias state=" + state)
            );
        }

        JSObject result = new JSObject();
        result.put("ok", !TextUtils.isEmpty(alias));
        result.put("vendor", "vivo");
        call.resolve(result);
    }

    private static JSObject resultFor(Context context, boolean supported) {
        JSObject result = new JSObject();
        result.put("supported", supported);
        result.put("vendor", "vivo");
        result.put("regId", VivoPushStore.readRegId(context));
        result.put("lastResult", VivoPushStore.readLastResult(context));
        return result;
    }

    /**
     * agreePrivacyStatement(true) is passed without its own check; both callers reach here only
     * after hasPrivacyConsent returned true. Any Throwable is recorded rather than thrown, so
     * callers continue.
     */
    private static void initializePushClient(Context context, PushClient pushClient) {
        try {
            pushClient.initialize(new PushConfig.Builder().agreePrivacyStatement(true).build());
        } catch (Throwable throwable) {
            VivoPushStore.saveRegistrationResult(context, "", "initialize failed, message=" + throwable.getMessage());
        }
    }

    /**
     * onSuccess keeps at most 12 characters of the id in the status line; a 23-character id gives
     * its first 12. An empty id leaves the stored one unchanged.
     */
    private static void queryRegId(Context context, PushClient pushClient) {
        pushClient.getRegId(new IPushQueryActionListener() {
            @Override
            public void onSuccess(String regId) {
                String result = "getRegId returned";
                if (!TextUtils.isEmpty(regId)) {
                    result += ", regIdPrefix=" + regId.substring(0, Math.min(12, regId.length()));
                }
                VivoPushStore.saveRegistrationResult(context, regId, result);
            }

            @Override
            public void onFail(Integer state) {
                VivoPushStore.saveRegistrationResult(context, "", "getRegId failed, state=" + state);
            }
        });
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

    private static final class RegistrationListener implements IPushActionListener {
        private final Context appContext;
        private final String alias;

        RegistrationListener(Context appContext, String alias) {
            this.appContext = appContext;
            this.alias = alias;
        }

        /**
         * State 0 is the only value treated as success; any other state is recorded and ends the
         * flow. On success, alias binding and the id query both start, and their callbacks may
         * finish in either order, each overwriting lastResult.
         */
        @Override
        public void onStateChanged(int state) {
            PushClient pushClient = PushClient.getInstance(appContext);
            VivoPushStore.saveRegistrationResult(appContext, "", "turnOnPush state=" + state);
            if (state == 0 && !TextUtils.isEmpty(alias)) {
                pushClient.bindAlias(alias, bindState ->
                    VivoPushStore.saveRegistrationResult(appContext, "", "bindAlias state=" + bindState)
                );
            }
            if (state == 0) {
                queryRegId(appContext, pushClient);
            }
        }
    }
}
