/*
 * Checks that the Privacy plugin stores consent under accepted in the privacy preferences and
 * reports it back, and that the push plugins refuse to start until consent is given.
 */
package com.dorritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPluginTest {
    @Test
    public void setConsentStoresIt() throws Exception {
        AppRun app = AppRun.start(null, null);
        // The reply echoes the stored value.
        assertTrue(app.call("Privacy", "setConsent", "{\"accepted\":true}").getBoolean("accepted"));
        assertTrue(app.activity.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("accepted", false));
    }

    @Test
    public void getConsentReportsIt() throws Exception {
        AppRun app = AppRun.start(null, null);
        // Before any setConsent, consent reads as false.
        assertFalse(app.call("Privacy", "getConsent", "{}").getBoolean("accepted"));
        app.call("Privacy", "setConsent", "{\"accepted\":true}");
        assertTrue(app.call("Privacy", "getConsent", "{}").getBoolean("accepted"));
    }

    @Test
    public void missingAcceptedWithdrawsConsent() throws Exception {
        AppRun app = AppRun.start(null, null);
        app.call("Privacy", "setConsent", "{\"accepted\":true}");
        // A setConsent without the accepted key stores false, withdrawing earlier consent.
        assertFalse(app.call("Privacy", "setConsent", "{}").getBoolean("accepted"));
        assertFalse(app.call("Privacy", "getConsent", "{}").getBoolean("accepted"));
    }

    @Test
    public void pushWaitsForConsent() throws Exception {
        AppRun app = AppRun.start("vivo", "vivo");
        for (String plugin : new String[] { "NativeVendorPush", "OppoPush", "VivoPush", "XiaomiPush" }) {
            // The plugin name is the assert message, so a failure names the plugin that did not
            // wait.
            assertEquals(plugin, "privacy_not_accepted", app.call(plugin, "init", "{}").getString("reason"));
        }
        assertEquals("privacy_not_accepted", app.call("NativeVendorPush", "getRegistrationId", "{}").getString("reason"));
        // vivo's last result stays empty, showing that init never started a vivo registration on
        // this vivo device.
        assertEquals("", VivoPushStore.readLastResult(app.activity));
    }
}
