/*
 * Stores and reads the user's privacy consent as the boolean "accepted" in the "privacy"
 * SharedPreferences, the same file and key that VendorPushDetector.hasPrivacyConsent reads to gate
 * every push plugin.
 */
package com.dorritor.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Privacy")
public class PrivacyPlugin extends Plugin {
    @PluginMethod
    public void setConsent(PluginCall call) {
        // A missing accepted argument is stored as false, so calling setConsent without it revokes
        // consent.
        boolean accepted = Boolean.TRUE.equals(call.getBoolean("accepted", false));
        getContext()
            .getSharedPreferences("privacy", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("accepted", accepted)
            .apply();

        JSObject result = new JSObject();
        result.put("accepted", accepted);
        call.resolve(result);
    }

    @PluginMethod
    public void getConsent(PluginCall call) {
        boolean accepted = getContext().getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("accepted", false);
        JSObject result = new JSObject();
        result.put("accepted", accepted);
        call.resolve(result);
    }
}
