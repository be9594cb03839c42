/*
 * Decides whether a vendor push service can be used on this device by combining Build manufacturer
 * and brand strings with the vendors' own SDK checks. It also reads the consent flag written by
 * PrivacyPlugin. Manufacturer and brand are lowercased and matched by substring, so a match in
 * either one is enough. SDK calls are wrapped in catch Throwable, so a missing or failing SDK
 * reports unsupported rather than crashing. The exception is the Xiaomi check, which falls back to
 * the name match.
 */
package com.dorritor.app;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.hihonor.push.sdk.HonorPushClient;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

public final class VendorPushDetector {
    private VendorPushDetector() {}

    public static boolean hasPrivacyConsent(Context context) {
        return context
            .getSharedPreferences("privacy", Context.MODE_PRIVATE)
            .getBoolean("accepted", false);
    }

    public static boolean isXiaomiDevice() {
        String manufacturer = normalized(Build.MANUFACTURER);
        String brand = normalized(Build.BRAND);
        return containsAny(manufacturer, "xiaomi", "redmi", "poco", "blackshark") ||
            containsAny(brand, "xiaomi", "redmi", "poco", "blackshark");
    }

    /**
     * Falls back to the name check only when the SDK call throws; a false answer from the SDK is
     * returned as is.
     */
    public static boolean isXiaomiSupported(Context context) {
        try {
            return MiPushClient.shouldUseMIUIPush(context);
        } catch (Throwable ignored) {
            return isXiaomiDevice();
        }
    }

    public static boolean isHuaweiDevice() {
        String manufacturer = normalized(Build.MANUFACTURER);
        String brand = normalized(Build.BRAND);
        return containsAny(manufacturer, "huawei") || containsAny(brand, "huawei");
    }

    /**
     * The name filter runs first, so the Heytap manager is initialized and asked isSupportPush
     * only on matching devices.
     */
    public static boolean isOppoSupported(Context context) {
        String manufacturer = normalized(Build.MANUFACTURER);
        String brand = normalized(Build.BRAND);
        if (!containsAny(manufacturer, "oppo", "realme", "oneplus") &&
            !containsAny(brand, "oppo", "realme", "oneplus")) {
            return false;
        }

        try {
            HeytapPushManager.init(context.getApplicationContext(), false);
            return HeytapPushManager.isSupportPush(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isHonorSupported(Context context) {
        try {
            return HonorPushClient.getInstance().checkSupportHonorPush(context);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isVivoSupported(Context context) {
        String manufacturer = normalized(Build.MANUFACTURER);
        String brand = normalized(Build.BRAND);
        if (!containsAny(manufacturer, "vivo") && !containsAny(brand, "vivo")) {
            return false;
        }

        try {
            return PushClient.getInstance(context.getApplicationContext()).isSupport();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean hasValue(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Substring match: a brand of "redmi note" passes on "redmi", and "oneplus" passes without
     * "oppo". Callers pass normalized values, which are never null.
     */
    private static boolean containsAny(String value, String... candidates) {
        for (String candidate : candidates) {
            if (value.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes the empty string, which contains none of the candidates; lowercasing uses the
     * default locale.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.toLowerCase();
    }
}
