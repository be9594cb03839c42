/*
 * Drives the OppoPush, VivoPush and XiaomiPush plugins directly through AppRun, each on its own
 * brand's device and mostly after consent, and sends broadcasts to vivo's receiver. Registration
 * answers arrive later through the push service, so the tests read each store after call, which
 * settles the app first. OPPO keeps its id in the preferences named by OppoPushPlugin.PREFS, vivo
 * keeps its id in VivoPushStore, and Xiaomi's alias and account land in the
 * stub_xiaomi_push_service preferences.
 */
package com.dorritor.app;

import static com.dorritor.app.NativeVendorPushPluginTest.consented;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** OppoPush, VivoPush and XiaomiPush, and the receiver of vivo's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class VendorPushPluginsTest {
    @Test
    public void oppoInitRegisters() throws Exception {
        AppRun app = consented("OPPO", "OPPO");
        // register keeps the callback and later answers onRegister(0, id, ...), and that answer is
        // what gets stored.
        JSONObject reply = app.call("OppoPush", "init", "{}");
        assertTrue(reply.getBoolean("supported"));
        // The reply's status line is the one written when register was called.
        assertEquals("register called, manufacturer=OPPO, brand=OPPO", reply.getString("lastResult"));
        String regId = store(app, OppoPushPlugin.PREFS).getString(OppoPushPlugin.KEY_REG_ID, "");
        assertEquals(32, regId.length());
        // An empty id keeps the stored one: a second init replies at once with it, and the new status line.
        reply = app.call("OppoPush", "init", "{}");
        assertEquals(regId, reply.getString("regId"));
        assertEquals("register called, manufacturer=OPPO, brand=OPPO", reply.getString("lastResult"));
    }

    @Test
    public void oppoGetRegistrationIdAsksAgain() throws Exception {
        AppRun app = consented("OPPO", "OPPO");
        app.call("OppoPush", "init", "{}");
        // Overwrites the last result with a status line and an empty id, which keeps the stored
        // id.
        OppoPushPlugin.saveRegistrationResult(app.activity, "", "pushStatus code=0, status=0");
        // The first call asks again, and the kept callback answers later; the second reply shows
        // that answer: code 0, the app's package and the id's first 12 characters.
        app.call("OppoPush", "getRegistrationId", "{}");
        JSONObject reply = app.call("OppoPush", "getRegistrationId", "{}");
        String regId = reply.getString("regId");
        assertEquals(32, regId.length());
        assertEquals("code=0, package=com.dorritor.app, regIdPrefix=" + regId.substring(0, 12), reply.getString("lastResult"));
    }

    @Test
    public void oppoAliasIsServerSide() throws Exception {
        // No consent is given here, yet setAlias replies ok, because the alias is handled on the
        // server side.
        JSONObject reply = AppRun.start("OPPO", "OPPO").call("OppoPush", "setAlias", "{}");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("server_side_alias", reply.getString("reason"));
    }

    @Test
    public void vivoInitTurnsPushOn() throws Exception {
        AppRun app = consented("vivo", "vivo");
        JSONObject reply = app.call("VivoPush", "init", "{\"alias\":\"u1\"}");
        assertTrue(reply.getBoolean("supported"));
        assertEquals("turnOnPush called, manufacturer=vivo, brand=vivo", reply.getString("lastResult"));
        assertEquals(32, VivoPushStore.readRegId(app.activity).length());
    }

    @Test
    public void vivoGetRegistrationIdAsksAgain() throws Exception {
        AppRun app = consented("vivo", "vivo");
        app.call("VivoPush", "init", "{}");
        // Overwrites the last result so that the getRegId line below can only come from the next
        // call.
        VivoPushStore.saveRegistrationResult(app.activity, "", "bindAlias state=0");
        JSONObject reply = app.call("VivoPush", "getRegistrationId", "{}");
        assertEquals(VivoPushStore.readRegId(app.activity), reply.getString("regId"));
        // After getRegistrationId, the store holds the getRegId line with the 12-character prefix
        // of the returned id.
        assertEquals("getRegId returned, regIdPrefix=" + reply.getString("regId").substring(0, 12), VivoPushStore.readLastResult(app.activity));
    }

    @Test
    public void vivoSetAliasBindsANonEmptyAlias() throws Exception {
        AppRun app = consented("vivo", "vivo");
        app.call("VivoPush", "init", "{}");
        assertTrue(app.call("VivoPush", "setAlias", "{\"alias\":\"u1\"}").getBoolean("ok"));
        // A successful bind leaves bindAlias state=0 as the last result.
        assertEquals("bindAlias state=0", VivoPushStore.readLastResult(app.activity));
        assertFalse(app.call("VivoPush", "setAlias", "{\"alias\":\"\"}").getBoolean("ok"));
    }

    @Test
    public void vivoReceiverStoresTheDeliveredRegId() throws Exception {
        AppRun app = consented("vivo", "vivo");
        // The broadcast carries the receiver's ACTION and is limited to the app's package.
        Intent broadcast = new Intent(OpenClientPushMessageReceiver.ACTION).setPackage("com.dorritor.app");
        // A 16-character reg id is delivered; the status line keeps its first 12 characters,
        // 0123456789ab.
        app.activity.sendBroadcast(new Intent(broadcast).putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, "0123456789abcdef"));
        app.settle();
        assertEquals("onReceiveRegId, regIdPrefix=0123456789ab", VivoPushStore.readLastResult(app.activity));
        // getRegistrationId then replies with the delivered id.
        assertEquals("0123456789abcdef", app.call("VivoPush", "getRegistrationId", "{}").getString("regId"));

        // A broadcast with only a title is logged under VivoPushStore.TAG, where ShadowLog
        // collects it.
        app.activity.sendBroadcast(new Intent(broadcast).putExtra(OpenClientPushMessageReceiver.EXTRA_TITLE, "Order 42"));
        app.settle();
        assertTrue(ShadowLog.getLogsForTag(VivoPushStore.TAG).stream().anyMatch(log -> log.msg.contains("Order 42")));
    }

    @Test
    public void xiaomiInitRegistersAndSetsTheAlias() throws Exception {
        AppRun app = consented("Xiaomi", "Redmi");
        JSONObject reply = app.call("XiaomiPush", "init", "{\"alias\":\"u1\"}");
        assertTrue(reply.getBoolean("supported"));
        assertEquals("registerPush called, manufacturer=Xiaomi, brand=Redmi", reply.getString("lastResult"));
        // The alias given to init is stored under the key account, not under alias as setAlias
        // stores it.
        assertEquals("u1", store(app, "stub_xiaomi_push_service").getString("account", ""));
    }

    @Test
    public void xiaomiGetRegistrationIdAsksTheSdk() throws Exception {
        AppRun app = consented("Xiaomi", "Redmi");
        app.call("XiaomiPush", "init", "{}");
        // The reply returns a 32-character id.
        JSONObject reply = app.call("XiaomiPush", "getRegistrationId", "{}");
        assertTrue(reply.getBoolean("supported"));
        assertEquals(32, reply.getString("regId").length());
    }

    @Test
    public void xiaomiSetAliasSetsANonEmptyAlias() throws Exception {
        AppRun app = consented("Xiaomi", "Redmi");
        // No init comes first, so setAlias works on its own.
        assertTrue(app.call("XiaomiPush", "setAlias", "{\"alias\":\"u2\"}").getBoolean("ok"));
        assertEquals("u2", store(app, "stub_xiaomi_push_service").getString("alias", ""));
        assertFalse(app.call("XiaomiPush", "setAlias", "{\"alias\":\"\"}").getBoolean("ok"));
    }

    @Test
    public void otherBrandsAreNotSupported() throws Exception {
        AppRun app = consented("Google", "google");
        // Each plugin gives its own reason on a device that is not its brand.
        assertEquals("oppo_push_not_supported", app.call("OppoPush", "init", "{}").getString("reason"));
        assertEquals("vivo_push_not_supported", app.call("VivoPush", "init", "{}").getString("reason"));
        assertEquals("not_xiaomi_device", app.call("XiaomiPush", "init", "{}").getString("reason"));
    }

    private static SharedPreferences store(AppRun app, String name) {
        return app.activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
