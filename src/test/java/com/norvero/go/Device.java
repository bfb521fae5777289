package com.norvero.go;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;
import com.norvero.go.stubs.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The phone under Robolectric, for AppHost and the tests: a WebView package, service workers,
 *  WorkManager's start-up, the device keystore (stubs/) and the notification grant. Starts
 *  MainActivity and talks to its bridge as the page's JavaScript does. */
public final class Device {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int nextId;
    private int printed;

    private Device(Intent intent) throws Exception {
        Web.scripts.clear();
        // WorkManager and androidx.startup keep their instances in statics that outlive a test
        for (Field f : new Field[] {WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.norvero.go.androidx-startup");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public static Device start(Intent intent) throws Exception { return new Device(intent); }

    public static Device start() throws Exception { return new Device(null); }

    /** The plugin ids the bridge holds. */
    @SuppressWarnings("unchecked")
    public TreeSet<String> plugins() throws Exception {
        Field f = activity.getBridge().getClass().getDeclaredField("plugins");
        f.setAccessible(true);
        return new TreeSet<>(((Map<String, ?>) f.get(activity.getBridge())).keySet());
    }

    /** Posts a call as native-bridge.js does; returns its callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = "cb" + (++nextId);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(msg.toString());
        return id;
    }

    /** A call's reply ({success, data | error}), or null when none comes in 10 s. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    public JSONObject call(String pluginId, String methodName) throws Exception {
        return call(pluginId, methodName, null);
    }

    public JSONObject reply(String callbackId) throws Exception {
        until(() -> !messages(callbackId).isEmpty());
        List<JSONObject> got = messages(callbackId);
        return got.isEmpty() ? null : got.get(0);
    }

    /** The next activity started for a result, once the plugin has started it. */
    public ShadowActivity.IntentForResult launched() throws Exception {
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Registers a JS listener; returns its callbackId, which its events carry. */
    public String listen(String pluginId, String eventName) throws Exception {
        String id = post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
        call(pluginId, "checkPermissions");   // a later call on the plugin thread is a barrier
        return id;
    }

    /** What has reached the page for a callbackId, oldest first. */
    public List<JSONObject> messages(String callbackId) throws Exception {
        idle();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : all()) if (callbackId.equals(m.optString("callbackId"))) out.add(m);
        return out;
    }

    /** Replies and events that reached the page since the last call. */
    public List<JSONObject> fresh() throws Exception {
        idle();
        List<JSONObject> all = all();
        List<JSONObject> out = new ArrayList<>(all.subList(printed, all.size()));
        printed = all.size();
        return out;
    }

    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static List<JSONObject> all() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String head = "window.Capacitor.fromNative(";
        synchronized (Web.scripts) {
            for (String s : Web.scripts)
                if (s.startsWith(head)) out.add(new JSONObject(s.substring(head.length(), s.length() - 1)));
        }
        return out;
    }

    /** Keeps every script the WebView is asked to run (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider; Capacitor's Bridge asks for the service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
