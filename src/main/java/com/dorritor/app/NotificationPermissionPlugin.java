/*
 * Creates this app's notification channels and reports or opens the device's notification settings
 * for JavaScript. ensureDefaultChannels is static, so the push plugin also calls it before
 * registering. Every plugin method creates the channels first, so status checks and settings links
 * point to channels that exist. On API 33 and newer, the runtime POST_NOTIFICATIONS request goes
 * through Capacitor. Its callback reaches resolveStatus, the same reply used by getStatus.
 */
package com.dorritor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "NotificationPermission",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class NotificationPermissionPlugin extends Plugin {
    // Public because it is the channelId used by default when a call does not give one.
    public static final String DEFAULT_CHANNEL_ID = "151163";
    private static final String ORDER_CHANNEL_ID = "dorritor_orders";
    private static final String SYSTEM_CHANNEL_ID = "dorritor_system";

    @PluginMethod
    public void getStatus(PluginCall call) {
        ensureDefaultChannels(getContext());
        resolveStatus(call);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        ensureDefaultChannels(getContext());
        // A request is made only on API 33 or newer when the permission is not yet granted.
        // Otherwise the status is returned at once. After the user answers, Capacitor calls
        // notificationPermissionCallback, which builds the same status reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
            return;
        }
        resolveStatus(call);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        ensureDefaultChannels(getContext());
        // When the call gives no channelId, DEFAULT_CHANNEL_ID is used.
        openSettings(call.getString("channelId", DEFAULT_CHANNEL_ID));
        JSObject result = new JSObject();
        // Always reports true once startActivity has returned. It does not check whether the
        // screen was actually shown.
        result.put("opened", true);
        call.resolve(result);
    }

    @PermissionCallback
    public void notificationPermissionCallback(PluginCall call) {
        resolveStatus(call);
    }

    public static void ensureDefaultChannels(Context context) {
        // Channels exist only from API 26 (O). Below that the method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Creates three fixed channels. createChannel skips any that already exist, so calling
        // this repeatedly is harmless.
        createChannel(manager, DEFAULT_CHANNEL_ID, "滴号玩客服消息", "客服回复及群消息提醒");
        createChannel(manager, ORDER_CHANNEL_ID, "滴号玩订单通知", "订单状态、支付及交易进度提醒");
        createChannel(manager, SYSTEM_CHANNEL_ID, "滴号玩系统通知", "账号安全及系统消息提醒");
    }

    private static void createChannel(
        NotificationManager manager,
        String channelId,
        String channelName,
        String description
    ) {
        // An existing channel is left untouched, so edits to name, description or settings here
        // never reach a channel that has already been created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager.getNotificationChannel(channelId) != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(description);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private void resolveStatus(PluginCall call) {
        Context context = getContext();
        String channelId = call.getString("channelId", DEFAULT_CHANNEL_ID);
        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // Before API 33 there is no runtime permission, so the state is reported as "granted".
        String postNotificationsState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? String.valueOf(getPermissionState("notifications"))
            : "granted";
        // -1 reports that no channel information is available
        int importance = -1;
        int lockscreenVisibility = Notification.VISIBILITY_PUBLIC;
        boolean channelEnabled = true;
        boolean lockscreenPublic = true;

        // When the channel is missing or the API is below O, the defaults above remain: enabled,
        // public, and importance -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(channelId);
            if (channel != null) {
                importance = channel.getImportance();
                // A user who turns the channel off sets IMPORTANCE_NONE. That makes channelEnabled
                // false, and settingsActionRequired below then becomes true.
                channelEnabled = importance != NotificationManager.IMPORTANCE_NONE;
                lockscreenVisibility = channel.getLockscreenVisibility();
                lockscreenPublic = lockscreenVisibility == Notification.VISIBILITY_PUBLIC;
            }
        }

        JSObject result = new JSObject();
        result.put("androidSdk", Build.VERSION.SDK_INT);
        result.put("postNotificationsRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        result.put("postNotificationsState", postNotificationsState);
        result.put("notificationsEnabled", notificationsEnabled);
        result.put("channelId", channelId);
        result.put("channelImportance", importance);
        result.put("channelEnabled", channelEnabled);
        result.put("lockscreenVisibility", lockscreenVisibility);
        result.put("lockscreenPublic", lockscreenPublic);
        result.put("settingsActionRequired", !notificationsEnabled || !channelEnabled);
        result.put("lockscreenActionRecommended", !lockscreenPublic);
        call.resolve(result);
    }

    private void openSettings(String channelId) {
        boolean notificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        Intent intent;

        // The channel page is chosen only on API 26+ while app-level notifications are on. When
        // they are off, the app's notification page is opened instead, since that is where they
        // get switched back on. For example, on API 30 with notifications off, the app
        // notification settings open.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && notificationsEnabled
            && channelId != null
            && !channelId.isEmpty()
        ) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getContext().getPackageName()));
        }

        // Allows the activity to start from the plugin's context even when that context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
