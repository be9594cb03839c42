/*
 * Drives the NativeVendorPush plugin through AppRun as the web layer would, on a device set by
 * manufacturer and brand, and checks each reply against the vendor's own store and the
 * active_vendor key in the native_vendor_push preferences. Each test first starts the app and
 * gives consent through consented. All calls in one test share one app, so a later call sees the
 * vendor and ids that an earlier call stored.
 */
package com.dorritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NativeVendorPushPluginTest {
    @Test
    public void initSavesTheVendorAndStartsItsRegistration() throws Exception {
        AppRun app = consented("HONOR", "HONOR");
        // call settles the main looper after the reply, which gives the token answer that
        // getPushToken posts for later the time to reach HonorPushStore.
        JSONObject reply = app.call("NativeVendorPush", "init", "{\"alias\":\"u1\"}");
        assertTrue(reply.getBoolean("supported"));
        assertEquals("honor", reply.getString("vendor"));
        // The reply carries the status line written when the token was requested, not the token
        // itself.
        assertEquals("getPushToken requested, manufacturer=HONOR, brand=HONOR", reply.getString("lastResult"));
        assertEquals("honor", activeVendor(app));
        assertEquals(32, HonorPushStore.readToken(app.activity).length());
    }

    @Test
    public void getRegistrationIdRepliesWithTheVendorsStore() throws Exception {
        AppRun app = consented("HUAWEI", "HUAWEI");
        app.call("NativeVendorPush", "init", "{}");
        // getRegistrationId answers from the store of the vendor that init picked.
        JSONObject reply = app.call("NativeVendorPush", "getRegistrationId", "{}");
        String token = HuaweiPushStore.readToken(app.activity);
        assertEquals("huawei", reply.getString("vendor"));
        assertEquals(32, token.length());
        assertEquals(token, reply.getString("regId"));
        // This lastResult is the line written when the token came back, and its prefix is the
        // token's first 12 characters, e.g. a 32-character token gives substring(0, 12).
        assertEquals("getToken returned, tokenPrefix=" + token.substring(0, 12), reply.getString("lastResult"));
    }

    @Test
    public void setAliasBindsOnXiaomi() throws Exception {
        // Manufacturer Xiaomi with brand Redmi still counts as the xiaomi vendor.
        AppRun app = consented("Xiaomi", "Redmi");
        app.call("NativeVendorPush", "init", "{}");
        JSONObject reply = app.call("NativeVendorPush", "setAlias", "{\"alias\":\"u2\"}");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("xiaomi", reply.getString("vendor"));
        // The bound alias is found under the key alias in the stub_xiaomi_push_service
        // preferences.
        assertEquals("u2", app.activity.getSharedPreferences("stub_xiaomi_push_service", Context.MODE_PRIVATE).getString("alias", ""));
        // An empty alias is refused with ok false.
        assertFalse(app.call("NativeVendorPush", "setAlias", "{\"alias\":\"\"}").getBoolean("ok"));
    }

    @Test
    public void vendorDetection() throws Exception {
        AppRun app = consented("Google", "google");
        // With no supported vendor, init replies with this reason instead of a vendor.
        assertEquals("no_supported_vendor", app.call("NativeVendorPush", "init", "{}").getString("reason"));

        // An older HONOR phone passes both the honor and the huawei checks: the earlier one wins.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setBrand("HONOR");
        assertEquals("honor", app.call("NativeVendorPush", "init", "{}").getString("vendor"));

        // Changing the device after init leaves the stored vendor in place: getRegistrationId
        // still names honor, calls it not supported here, and active_vendor stays honor.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        JSONObject reply = app.call("NativeVendorPush", "getRegistrationId", "{}");
        assertFalse(reply.getBoolean("supported"));
        assertEquals("active_vendor_not_supported", reply.getString("reason"));
        assertEquals("honor", reply.getString("vendor"));
        assertEquals("honor", activeVendor(app));
    }

    @Test
    public void secondInitRepliesAtOnceWithTheStoredId() throws Exception {
        AppRun app = consented("vivo", "vivo");
        app.call("NativeVendorPush", "init", "{}");
        String regId = VivoPushStore.readRegId(app.activity);
        // On the second init the reply already holds the id stored by the first registration,
        // along with the turnOnPush status line again.
        JSONObject reply = app.call("NativeVendorPush", "init", "{}");
        assertEquals(32, regId.length());
        assertEquals(regId, reply.getString("regId"));
        assertEquals("turnOnPush called, manufacturer=vivo, brand=vivo", reply.getString("lastResult"));
    }

    /** Starts the app on the device and gives consent, as the web layer does first. */
    static AppRun consented(String manufacturer, String brand) throws Exception {
        AppRun app = AppRun.start(manufacturer, brand);
        // Consent is stored before any push call, since push calls without it reply
        // privacy_not_accepted.
        app.call("Privacy", "setConsent", "{\"accepted\":true}");
        return app;
    }

    private static String activeVendor(AppRun app) {
        // Returns "" when no init has picked a vendor yet.
        return app.activity.getSharedPreferences("native_vendor_push", Context.MODE_PRIVATE).getString("active_vendor", "");
    }
}
