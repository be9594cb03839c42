/*
 * Stand-in, not a vendor's code: the part that the five vendor push SDK stand-ins in stubs/ share. It plays a
 * vendor's on-device push service: present when the device's manufacturer or brand names the vendor, issuing a
 * token made on the device and kept for the app, and answering later on the main looper as a real service does.
 */
package pushstub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.UUID;

public final class DevicePushService {
    private static final String KEY_TOKEN = "token";

    private DevicePushService() {}

    /** True when Build.MANUFACTURER or Build.BRAND, lower-cased, contains one of the names. */
    public static boolean present(String... names) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (manufacturer.contains(name) || brand.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /** The service's own store for this app and vendor. */
    public static SharedPreferences prefs(Context context, String vendor) {
        return context.getSharedPreferences("stub_" + vendor + "_push_service", Context.MODE_PRIVATE);
    }

    /** The app's token: issued once (a random UUID's 32 hex digits), then the same one again. */
    public static synchronized String token(Context context, String vendor) {
        SharedPreferences prefs = prefs(context, vendor);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /** The token issued earlier, or null when none was. */
    public static String issuedToken(Context context, String vendor) {
        return prefs(context, vendor).getString(KEY_TOKEN, null);
    }

    /** Runs the answer later on the main looper, never inside the caller's call. */
    public static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
