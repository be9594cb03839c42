package com.dorritor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: registers the local plugins that the web layer calls, then starts the bridge.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PrivacyPlugin.class);
        registerPlugin(NotificationPermissionPlugin.class);
        registerPlugin(NativeVendorPushPlugin.class);
        registerPlugin(OppoPushPlugin.class);
        registerPlugin(VivoPushPlugin.class);
        registerPlugin(XiaomiPushPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
