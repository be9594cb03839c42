/*
 * Checks the NotificationPermission plugin against Robolectric's notification manager and
 * permission dialog, covering the getStatus, requestPermission and openNotificationSettings calls.
 * Each test starts the app with null manufacturer and brand, so Build keeps Robolectric's values.
 * A test that needs the permission dialog answered sets app.permission before the call, because
 * AppRun answers the dialog inside call's polling rounds.
 */
package com.dorritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionPluginTest {
    @Test
    public void getStatusCreatesChannelsAndReportsThem() throws Exception {
        AppRun app = AppRun.start(null, null);
        // getStatus creates the app's channels on the way, so three channels exist afterwards even
        // though only one was asked about.
        JSONObject status = app.call("NotificationPermission", "getStatus", "{\"channelId\":\"dorritor_orders\"}");
        assertEquals(3, manager(app).getNotificationChannels().size());
        // No dialog has been answered yet, so the state is still prompt.
        assertEquals("prompt", status.getString("postNotificationsState"));
        assertTrue(status.getBoolean("notificationsEnabled"));
        assertEquals("dorritor_orders", status.getString("channelId"));
        // The asked-for channel reports its importance, here high.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, status.getInt("channelImportance"));
        assertTrue(status.getBoolean("channelEnabled"));
        assertTrue(status.getBoolean("lockscreenPublic"));
        // With notifications and the channel both on, nothing has to be changed in settings.
        assertFalse(status.getBoolean("settingsActionRequired"));
    }

    @Test
    public void requestPermissionReportsTheUsersAnswer() throws Exception {
        AppRun app = AppRun.start(null, null);
        // Set before the call: AppRun answers the dialog during the call's rounds, and with null
        // it leaves the dialog open.
        app.permission = "grant";
        assertEquals("granted", app.call("NotificationPermission", "requestPermission", "{}").getString("postNotificationsState"));
    }

    @Test
    public void deniedRequestReportsDenied() throws Exception {
        AppRun app = AppRun.start(null, null);
        // The denial is reported back as denied.
        app.permission = "deny";
        assertEquals("denied", app.call("NotificationPermission", "requestPermission", "{}").getString("postNotificationsState"));
    }

    @Test
    public void openNotificationSettingsOpensTheChannelPage() throws Exception {
        AppRun app = AppRun.start(null, null);
        // Given a channelId, the plugin opens that channel's settings page, carrying the channel
        // id and the app's package as extras.
        assertTrue(app.call("NotificationPermission", "openNotificationSettings", "{\"channelId\":\"dorritor_system\"}").getBoolean("opened"));
        Intent started = app.startedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("dorritor_system", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals("com.dorritor.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void channelsChangedByTheUserStayAndAskForAction() throws Exception {
        AppRun app = AppRun.start(null, null);
        // Prepares a channel with the default id as a user change would leave it: importance none
        // and a private lockscreen.
        NotificationChannel changed = new NotificationChannel(
            NotificationPermissionPlugin.DEFAULT_CHANNEL_ID, "Set by the user", NotificationManager.IMPORTANCE_NONE);
        changed.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager(app).createNotificationChannel(changed);

        // No channelId is passed, so the status refers to the default channel, as the importance
        // none read back shows.
        JSONObject status = app.call("NotificationPermission", "getStatus", "{}");
        assertEquals(3, manager(app).getNotificationChannels().size());
        // The existing channel keeps the user's name, so getStatus does not replace a channel that
        // already exists, and the count stays three.
        assertEquals("Set by the user", manager(app).getNotificationChannel(changed.getId()).getName());
        assertEquals(NotificationManager.IMPORTANCE_NONE, status.getInt("channelImportance"));
        assertFalse(status.getBoolean("channelEnabled"));
        // A channel that is switched off asks for a settings action, and a private lockscreen
        // recommends one.
        assertTrue(status.getBoolean("settingsActionRequired"));
        assertFalse(status.getBoolean("lockscreenPublic"));
        assertTrue(status.getBoolean("lockscreenActionRecommended"));
    }

    @Test
    public void notificationsOffAskForActionAndOpenTheAppPage() throws Exception {
        AppRun app = AppRun.start(null, null);
        // Turns notifications off for the whole app while leaving the channel itself enabled.
        shadowOf(manager(app)).setNotificationsEnabled(false);
        JSONObject status = app.call("NotificationPermission", "getStatus", "{}");
        assertFalse(status.getBoolean("notificationsEnabled"));
        assertTrue(status.getBoolean("channelEnabled"));
        // App-wide notifications off is enough to require a settings action.
        assertTrue(status.getBoolean("settingsActionRequired"));

        app.call("NotificationPermission", "openNotificationSettings", "{}");
        // With no channelId and notifications off, the app's notification page opens rather than a
        // channel page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.startedActivity().getAction());
    }

    private static NotificationManager manager(AppRun app) {
        return (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
