/*
 * Picks one phone-maker push service for this device and registers with it, keeping the outcome in
 * shared preferences so JavaScript can read it. init and getRegistrationId return only after
 * privacy consent. They pick a vendor string and store it under KEY_ACTIVE_VENDOR, so later calls
 * reuse the same choice. They then start that vendor's SDK or token request. Each SDK reports back
 * through a callback, thread or listener that writes a token and a status line into a per-vendor
 * store. Every reply is built by resultFor, which reads those stores back, so a reply shows
 * whatever had been saved by the time it was built.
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
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

@CapacitorPlugin(name = "NativeVendorPush")
public class NativeVendorPushPlugin extends Plugin {
    /**
     * Preferences file that holds only the chosen vendor, apart from the per-vendor token stores.
     */
    private static final String PREFS = "native_vendor_push";
    private static final String KEY_ACTIVE_VENDOR = "active_vendor";
    /**
     * Scope string passed with the app id to the Huawei token request.
     */
    private static final String TOKEN_SCOPE = "HCM";

    @PluginMethod
    public void init(PluginCall call) {
        Context context = getContext();
        if (!VendorPushDetector.hasPrivacyConsent(context)) {
            call.resolve(unsupported("privacy_not_accepted"));
            return;
        }
        // A missing alias becomes "", and later steps treat that as "do not bind an alias".
        String userAlias = call.getString("alias", "");
        String vendor = detectVendor(context);
        if (TextUtils.isEmpty(vendor)) {
            call.resolve(unsupported("no_supported_vendor"));
            return;
        }
        // The choice is saved before any SDK starts, so getRegistrationId can pick up the same
        // vendor even if registration has not finished yet.
        saveActiveVendor(context, vendor);

        if ("honor".equals(vendor)) {
            initHonor(context, userAlias);
        } else if ("huawei".equals(vendor)) {
            initHuawei(context);
        } else if ("xiaomi".equals(vendor)) {
            initXiaomi(context, userAlias);
        } else if ("oppo".equals(vendor)) {
            initOppo(context);
        } else if ("vivo".equals(vendor)) {
            initVivo(context, userAlias);
        }

        // Registration results arrive later through callbacks or a background thread, so on a
        // first run regId and lastResult may still be empty or show only the "requested" line.
        call.resolve(resultFor(context, vendor, true, ""));
    }

    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        Context context = getContext();
        if (!VendorPushDetector.hasPrivacyConsent(context)) {
            call.resolve(unsupported("privacy_not_accepted"));
            return;
        }
        String vendor = readActiveVendor(context);
        // A stored vendor that the device no longer supports is reported rather than replaced. The
        // reply still carries its old token and status, and its supported flag is false.
        if (!TextUtils.isEmpty(vendor) && !isVendorStillSupported(context, vendor)) {
            call.resolve(resultFor(context, vendor, false, "active_vendor_not_supported"));
            return;
        }
        if (TextUtils.isEmpty(vendor)) {
            // With nothing stored, detection runs again. If it finds nothing, "" is saved, so the
            // next call detects again instead of trusting an earlier result.
            vendor = detectVendor(context);
            saveActiveVendor(context, vendor);
        }
        if (TextUtils.isEmpty(vendor)) {
            call.resolve(unsupported("no_supported_vendor"));
            return;
        }

        // Only asks for a fresh token. The reply just below still reads the stores as they are
        // now, so a new token shows up on a later call.
        refreshToken(context, vendor);
        call.resolve(resultFor(context, vendor, true, ""));
    }

    @PluginMethod
    public void setAlias(PluginCall call) {
        Context context = getContext();
        String userAlias = call.getString("alias", "");
        String vendor = readActiveVendor(context);
        // Binding needs both a non-empty alias and privacy consent, and happens only for the
        // "xiaomi" or "vivo" vendors when the device still supports them. Every other case skips
        // binding without an error.
        if (!TextUtils.isEmpty(userAlias) && VendorPushDetector.hasPrivacyConsent(context)) {
            if ("xiaomi".equals(vendor) && VendorPushDetector.isXiaomiSupported(context)) {
                MiPushClient.setAlias(context, userAlias, null);
                MiPushClient.setUserAccount(context, userAlias, null);
            } else if ("vivo".equals(vendor) && VendorPushDetector.isVivoSupported(context)) {
                PushClient.getInstance(context.getApplicationContext()).bindAlias(userAlias, state -> {
                    // The bind outcome is saved as a status line with an empty token.
                    VivoPushStore.saveRegistrationResult(context, "", "bindAlias state=" + state);
                });
            }
        }
        JSObject payload = new JSObject();
        // ok only means an alias was given. It is true even when no binding ran or the bind later
        // fails.
        payload.put("ok", !TextUtils.isEmpty(userAlias));
        payload.put("vendor", vendor);
        call.resolve(payload);
    }

    /**
     * The checks run in a fixed order of priority: honor, huawei, xiaomi, oppo, vivo. The first
     * one that passes wins. For example, a device that passes both the honor and huawei checks
     * gets "honor". Returns "" when none passes.
     */
    private static String detectVendor(Context context) {
        if (VendorPushDetector.isHonorSupported(context) && !TextUtils.isEmpty("YOUR_HONOR_APP_ID")) {
            return "honor";
        }
        if (VendorPushDetector.isHuaweiDevice() && !TextUtils.isEmpty("YOUR_HUAWEI_APP_ID")) {
            return "huawei";
        }
        if (VendorPushDetector.isXiaomiSupported(context)) {
            return "xiaomi";
        }
        if (VendorPushDetector.isOppoSupported(context) && !TextUtils.isEmpty("YOUR_OPPO_APP_KEY") && !TextUtils.isEmpty("YOUR_OPPO_APP_SECRET")) {
            return "oppo";
        }
        if (VendorPushDetector.isVivoSupported(context) && !TextUtils.isEmpty("YOUR_VIVO_APP_ID") && !TextUtils.isEmpty("YOUR_VIVO_APP_KEY")) {
            return "vivo";
        }
        return "";
    }

    /**
     * Checks device support alone, without the extra string checks in detectVendor. Any vendor
     * value not listed, including "", gives false.
     */
    private static boolean isVendorStillSupported(Context context, String vendor) {
        if ("honor".equals(vendor)) return VendorPushDetector.isHonorSupported(context);
        if ("huawei".equals(vendor)) return VendorPushDetector.isHuaweiDevice();
        if ("xiaomi".equals(vendor)) return VendorPushDetector.isXiaomiSupported(context);
        if ("oppo".equals(vendor)) return VendorPushDetector.isOppoSupported(context);
        if ("vivo".equals(vendor)) return VendorPushDetector.isVivoSupported(context);
        return false;
    }

    /**
     * Every init helper returns at once outside the main process. Each creates the notification
     * channels before registering. Each writes a "requested" status line first, so lastResult
     * shows the attempt even if no callback ever fires.
     */
    private static void initHonor(Context context, String userAlias) {
        if (!isMainProcess(context)) return;
        NotificationPermissionPlugin.ensureDefaultChannels(context);
        HonorPushStore.saveRegistrationResult(context, "", "getPushToken requested, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND);
        requestHonorToken(context.getApplicationContext());
    }

    private static void initHuawei(Context context) {
        if (!isMainProcess(context)) return;
        NotificationPermissionPlugin.ensureDefaultChannels(context);
        HuaweiPushStore.saveRegistrationResult(context, "", "getToken requested, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND);
        requestHuaweiToken(context.getApplicationContext());
    }

    private static void initXiaomi(Context context, String userAlias) {
        if (!isMainProcess(context)) return;
        NotificationPermissionPlugin.ensureDefaultChannels(context);
        XiaomiPushPlugin.saveRegistrationResult(context, "", "registerPush called, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND);
        // Registration is started before the alias and account are set.
        MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        if (!TextUtils.isEmpty(userAlias)) {
            MiPushClient.setAlias(context, userAlias, null);
            MiPushClient.setUserAccount(context, userAlias, null);
        }
    }

    private static void initOppo(Context context) {
        if (!isMainProcess(context)) return;
        NotificationPermissionPlugin.ensureDefaultChannels(context);
        OppoPushPlugin.saveRegistrationResult(context, "", "register called, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND);
        // init is called before register. The registration outcome is delivered to
        // OppoRegistrationCallback, not returned here.
        HeytapPushManager.init(context.getApplicationContext(), false);
        HeytapPushManager.register(context.getApplicationContext(), "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET", new OppoRegistrationCallback(context.getApplicationContext()));
    }

    private static void initVivo(Context context, String userAlias) {
        if (!isMainProcess(context)) return;
        NotificationPermissionPlugin.ensureDefaultChannels(context);
        PushClient pushClient = PushClient.getInstance(context.getApplicationContext());
        VivoPushStore.saveRegistrationResult(context, "", "turnOnPush called, manufacturer=" + Build.MANUFACTURER + ", brand=" + Build.BRAND);
        // The vivo client is set up before turnOnPush. Alias binding and the regId query wait for
        // the listener to report state 0.
        initializeVivo(context.getApplicationContext(), pushClient);
        pushClient.turnOnPush(new VivoRegistrationListener(context.getApplicationContext(), userAlias));
    }

    /**
     * For "xiaomi" and any other value nothing is requested, and the caller's reply relies on
     * readToken alone. For "oppo", getRegister sends its answer through the SDK callback, not
     * through this method.
     */
    private static void refreshToken(Context context, String vendor) {
        if ("honor".equals(vendor)) {
            requestHonorToken(context.getApplicationContext());
        } else if ("huawei".equals(vendor)) {
            requestHuaweiToken(context.getApplicationContext());
        } else if ("oppo".equals(vendor)) {
            HeytapPushManager.init(context.getApplicationContext(), false);
            HeytapPushManager.getRegister();
        } else if ("vivo".equals(vendor)) {
            PushClient pushClient = PushClient.getInstance(context.getApplicationContext());
            initializeVivo(context.getApplicationContext(), pushClient);
            queryVivoRegId(context.getApplicationContext(), pushClient);
        }
    }

    private static void requestHonorToken(final Context context) {
        HonorPushClient client = HonorPushClient.getInstance();
        client.init(context, false);
        // Both outcomes are saved to HonorPushStore. On success the token is saved even when it is
        // empty, and failures save "" with the error code.
        client.getPushToken(new HonorPushCallback<String>() {
            @Override public void onSuccess(String token) {
                // Only the first 12 characters go into the status line. A 40-character token logs
                // 12 of them, while a 5-character token logs all 5.
                String message = TextUtils.isEmpty(token) ? "getPushToken returned" : "getPushToken returned, tokenPrefix=" + token.substring(0, Math.min(12, token.length()));
                HonorPushStore.saveRegistrationResult(context, token, message);
            }
            @Override public void onFailure(int code, String errorString) {
                HonorPushStore.saveRegistrationResult(context, "", "getPushToken failed, code=" + code + ", message=" + errorString);
            }
        });
    }

    private static void requestHuaweiToken(final Context context) {
        // HmsInstanceId.getToken blocks while it waits for the service, so it runs on its own
        // thread, and the plugin call returns before the token is stored.
        new Thread(() -> {
            try {
                String token = HmsInstanceId.getInstance(context).getToken("YOUR_HUAWEI_APP_ID", TOKEN_SCOPE);
                String message = TextUtils.isEmpty(token) ? "getToken returned" : "getToken returned, tokenPrefix=" + token.substring(0, Math.min(12, token.length()));
                HuaweiPushStore.saveRegistrationResult(context, token, message);
            } catch (ApiException error) {
                HuaweiPushStore.saveRegistrationResult(context, "", "getToken failed, statusCode=" + error.getStatusCode() + ", message=" + error.getMessage());
            } catch (Throwable error) {
                HuaweiPushStore.saveRegistrationResult(context, "", "getToken failed, message=" + error.getMessage());
            }
        }).start();
    }

    private static void initializeVivo(Context context, PushClient pushClient) {
        try {
            // Privacy agreement is passed as true. The callers reach this point only after
            // hasPrivacyConsent has passed.
            pushClient.initialize(new PushConfig.Builder().agreePrivacyStatement(true).build());
        } catch (Throwable error) {
            // A failure is recorded but not rethrown, so turnOnPush or getRegId still runs
            // afterwards.
            VivoPushStore.saveRegistrationResult(context, "", "initialize failed, message=" + error.getMessage());
        }
    }

    private static void queryVivoRegId(Context context, PushClient pushClient) {
        pushClient.getRegId(new IPushQueryActionListener() {
            @Override public void onSuccess(String regId) {
                String message = TextUtils.isEmpty(regId) ? "getRegId returned" : "getRegId returned, regIdPrefix=" + regId.substring(0, Math.min(12, regId.length()));
                VivoPushStore.saveRegistrationResult(context, regId, message);
            }
            @Override public void onFail(Integer state) {
                VivoPushStore.saveRegistrationResult(context, "", "getRegId failed, state=" + state);
            }
        });
    }

    /**
     * reason is added only when it is non-empty, so a successful reply has no reason key at all.
     */
    private static JSObject resultFor(Context context, String vendor, boolean supported, String reason) {
        JSObject payload = new JSObject();
        payload.put("supported", supported);
        payload.put("vendor", vendor);
        payload.put("manufacturer", Build.MANUFACTURER);
        payload.put("regId", readToken(context, vendor));
        payload.put("lastResult", readLastResult(context, vendor));
        if (!TextUtils.isEmpty(reason)) {
            payload.put("reason", reason);
        }
        return payload;
    }

    /**
     * Used when no vendor applies. Unlike resultFor, the reply has no vendor, manufacturer or
     * lastResult keys.
     */
    private static JSObject unsupported(String reason) {
        JSObject payload = new JSObject();
        payload.put("supported", false);
        payload.put("reason", reason);
        payload.put("regId", "");
        return payload;
    }

    /**
     * Looks up the token for whichever vendor is given. Any vendor not listed, including "",
     * yields "".
     */
    private static String readToken(Context context, String vendor) {
        if ("honor".equals(vendor)) return HonorPushStore.readToken(context);
        if ("huawei".equals(vendor)) return HuaweiPushStore.readToken(context);
        if ("xiaomi".equals(vendor)) {
            // Tries the saved preference first and falls back to asking the SDK only when that is
            // empty.
            String regId = context.getSharedPreferences("xiaomi_push", Context.MODE_PRIVATE).getString("reg_id", "");
            if (TextUtils.isEmpty(regId)) regId = MiPushClient.getRegId(context);
            // The SDK's id is null before registration; null would drop regId from the reply.
            return regId == null ? "" : regId;
        }
        if ("oppo".equals(vendor)) return context.getSharedPreferences("oppo_push", Context.MODE_PRIVATE).getString("reg_id", "");
        if ("vivo".equals(vendor)) return VivoPushStore.readRegId(context);
        return "";
    }

    /**
     * Mirrors readToken, but returns the last saved status line instead of the token.
     */
    private static String readLastResult(Context context, String vendor) {
        if ("honor".equals(vendor)) return HonorPushStore.readLastResult(context);
        if ("huawei".equals(vendor)) return HuaweiPushStore.readLastResult(context);
        if ("xiaomi".equals(vendor)) return context.getSharedPreferences("xiaomi_push", Context.MODE_PRIVATE).getString("last_result", "");
        if ("oppo".equals(vendor)) return context.getSharedPreferences("oppo_push", Context.MODE_PRIVATE).getString("last_result", "");
        if ("vivo".equals(vendor)) return VivoPushStore.readLastResult(context);
        return "";
    }

    private static void saveActiveVendor(Context context, String vendor) {
        // commit writes synchronously, so the choice is stored before the plugin call resolves. A
        // null vendor is stored as "" so that reads keep working.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE_VENDOR, vendor == null ? "" : vendor).commit();
    }

    private static String readActiveVendor(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE_VENDOR, "");
    }

    private static boolean isMainProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both null cases count as the main process, so registration goes ahead when process
        // information is not available.
        if (activityManager == null) return true;
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        int pid = android.os.Process.myPid();
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The main process is the one whose name equals the package name. A secondary process
            // named package + ":push" does not match, so it returns false.
            if (process.pid == pid && packageName.equals(process.processName)) return true;
        }
        return false;
    }

    /**
     * Handles turnOnPush for vivo. Every state is saved as a status line. State 0 is the only one
     * that leads to alias binding and the regId query.
     */
    private static final class VivoRegistrationListener implements IPushActionListener {
        private final Context appContext;
        private final String userAlias;

        VivoRegistrationListener(Context appContext, String userAlias) {
            this.appContext = appContext;
            this.userAlias = userAlias;
        }

        @Override public void onStateChanged(int state) {
            PushClient pushClient = PushClient.getInstance(appContext);
            VivoPushStore.saveRegistrationResult(appContext, "", "turnOnPush state=" + state);
            if (state == 0 && !TextUtils.isEmpty(userAlias)) {
                // The alias bind is sent before the regId query, and its outcome is saved as its
                // own status line.
                pushClient.bindAlias(userAlias, bindState -> VivoPushStore.saveRegistrationResult(appContext, "", "bindAlias state=" + bindState));
            }
            if (state == 0) {
                queryVivoRegId(appContext, pushClient);
            }
        }
    }

    private static final class OppoRegistrationCallback implements ICallBackResultService {
        private final Context appContext;

        OppoRegistrationCallback(Context appContext) {
            this.appContext = appContext;
        }

        /**
         * A non-zero code is treated as failure, and the id is cleared so that no id from a failed
         * call is stored. For example, code 0 with id "abc" saves "abc", while code 1 with the
         * same id saves "".
         */
        @Override public void onRegister(int code, String registerId, String packageName, String callBackResult) {
            String summary = "code=" + code + ", package=" + packageName;
            if (code != 0) {
                registerId = "";
            }
            String message = TextUtils.isEmpty(registerId) ? summary : summary + ", regIdPrefix=" + registerId.substring(0, Math.min(12, registerId.length()));
            OppoPushPlugin.saveRegistrationResult(appContext, registerId, message);
        }
        /**
         * These other callbacks only record a status line for the call, with an empty token.
         */
        @Override public void onUnRegister(int code, String packageName, String callBackResult) { OppoPushPlugin.saveRegistrationResult(appContext, "", "unregister code=" + code + ", package=" + packageName); }
        @Override public void onError(int code, String message, String packageName, String callBackResult) { OppoPushPlugin.saveRegistrationResult(appContext, "", "error=" + code + ", message=" + message + ", package=" + packageName); }
        @Override public void onGetPushStatus(int code, int status) { OppoPushPlugin.saveRegistrationResult(appContext, "", "pushStatus code=" + code + ", status=" + status); }
        @Override public void onGetNotificationStatus(int code, int status) { OppoPushPlugin.saveRegistrationResult(appContext, "", "notificationStatus code=" + code + ", status=" + status); }
        @Override public void onSetPushTime(int code, String pushTime) { OppoPushPlugin.saveRegistrationResult(appContext, "", "setPushTime code=" + code + ", pushTime=" + pushTime); }
    }
}
