package com.dorritor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web layer's part, an example and not a test: starts MainActivity as Android does, posts each call of
 * -Dcalls='Plugin.method {json}; ...' into the bridge as Capacitor's JS side does and prints each reply, and the
 * action and extras of any activity a call starts. -Dmanufacturer and -Dbrand set the device, -Dpermission=grant|deny
 * answers the system permission dialog. The tests start the app and call it through the same code.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    Activity activity;
    WebView webView;
    Bridge bridge;
    MessageHandler messageHandler;
    /** The user's answer to the next permission dialog: "grant", "deny", or null to leave it open. */
    String permission;
    private int callbackId;
    private ShadowActivity.PermissionsRequest answeredRequest;

    @Test
    public void run() throws Exception {
        AppRun app = start(System.getProperty("manufacturer"), System.getProperty("brand"));
        app.permission = System.getProperty("permission");
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) {
                continue;
            }
            String[] parts = call.trim().split("\\s+", 2);
            String[] name = parts[0].split("\\.");
            JSONObject reply = app.call(name[0], name[1], parts.length > 1 ? parts[1] : "{}");
            System.out.println(parts[0] + " -> " + reply);
            Intent started;
            while ((started = app.startedActivity()) != null) {
                System.out.println("  started activity: " + started.getAction() + " " + extras(started));
            }
        }
    }

    /** Sets the device's Build values (when given) and starts MainActivity. */
    static AppRun start(String manufacturer, String brand) throws InterruptedException {
        if (manufacturer != null) {
            ShadowBuild.setManufacturer(manufacturer);
        }
        if (brand != null) {
            ShadowBuild.setBrand(brand);
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        AppRun app = new AppRun();
        app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.bridge = ((MainActivity) app.activity).getBridge();
        app.webView = app.bridge.getWebView();
        app.messageHandler = (MessageHandler) shadowOf(app.webView).getJavascriptInterface("androidBridge");
        app.settle();
        return app;
    }

    /** Posts one call as the JS side does and returns its reply's data (or error), then lets the app settle. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject()
            .put("callbackId", id)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        messageHandler.postMessage(message.toString());
        for (int round = 0; round < 100; round++) {
            // The plugin runs on Capacitor's plugin thread: wait until it is done, then let the reply land.
            CountDownLatch pluginThreadDone = new CountDownLatch(1);
            bridge.execute(pluginThreadDone::countDown);
            pluginThreadDone.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            answerPermissionDialog();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(REPLY_PREFIX)) {
                JSONObject reply = new JSONObject(js.substring(REPLY_PREFIX.length(), js.length() - 1));
                if (id.equals(reply.optString("callbackId"))) {
                    settle();
                    return reply.getBoolean("success") ? reply.getJSONObject("data") : reply.getJSONObject("error");
                }
            }
        }
        throw new AssertionError("no reply to " + pluginId + "." + methodName);
    }

    /** The next activity that the app started, or null. */
    Intent startedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the main looper run the answers that the app's threads and the push services post. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerPermissionDialog() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest || permission == null) {
            return;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if ("grant".equals(permission)) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        JSONObject printed = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                try {
                    Object value = extras.get(key);
                    printed.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return printed.toString();
    }

    /** Robolectric's host has no ServiceWorkerController; Capacitor asks for one at start. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    this.client = client;
                }
            };
        }
    }
}
