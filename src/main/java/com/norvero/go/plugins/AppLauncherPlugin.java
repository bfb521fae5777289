package com.norvero.go.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native glue the WebView needs: deep-link handling, native back-button handling
 * (with JS interception), screen-awake control, and opening http(s)/tel:/whatsapp:
 * URLs in external apps.
 */
@CapacitorPlugin(name = "AppLauncher")
public class AppLauncherPlugin extends Plugin {

    /** A NorveRo Go deep link becomes an "appUrl" JS event. */
    private void emit(Intent intent) {
        // A null intent or one without data emits nothing. Only the exact scheme "com.norvero.go"
        // counts; http links and other schemes are ignored here.
        Uri data = intent == null ? null : intent.getData();
        if (data != null && "com.norvero.go".equals(data.getScheme())) {
            JSObject out = new JSObject();
            out.put("url", data.toString());
            // With retain set to true, a cold-start link sent before JS has added its "appUrl"
            // listener is kept and delivered once a listener attaches.
            notifyListeners("appUrl", out, true);
        }
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        bridge.getActivity().runOnUiThread(() -> {
            // This sends the task to the background rather than finishing the activity, so the
            // WebView state survives.
            bridge.getActivity().moveTaskToBack(true);
            call.resolve();
        });
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        emit(intent);
    }

    @PluginMethod
    public void keepAwake(PluginCall call) {
        // A missing or null "on" counts as false. Window flags are changed on the UI thread.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        bridge.getActivity().runOnUiThread(() -> {
            if (on) bridge.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else    bridge.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @Override
    public void load() {
        emit(bridge.getActivity().getIntent());            // cold start
        // The callback is registered with the activity as lifecycle owner, so it is removed when
        // the activity is destroyed.
        bridge.getActivity().runOnUiThread(() ->
            // JS handles the back press when it listens; otherwise the app goes to the background.
            bridge.getActivity().getOnBackPressedDispatcher().addCallback(bridge.getActivity(), new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    if (hasListeners("backButton")) {
                        // With retain set to false, presses made while nothing listens are not
                        // queued for later.
                        notifyListeners("backButton", new JSObject(), false);
                    } else { bridge.getActivity().moveTaskToBack(true); } // App home & keep alive
                }
            }));
    }

    /** Opens http(s), tel: and whatsapp: URLs in an external app; other schemes are rejected. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://")
                || url.startsWith("tel:") || url.startsWith("whatsapp:"))) {
            call.reject("unsupported_url");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The start comes from the plugin context rather than an activity, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // separate task
            getContext().startActivity(i);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // This covers a scheme with no handler installed, such as whatsapp: without the app.
            call.reject("no_app", e);
        }
    }
}
