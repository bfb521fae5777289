/*
 * Exposes the system BiometricPrompt to JavaScript, accepting either a weak biometric or the
 * device PIN, pattern or password. It can also toggle FLAG_SECURE on the activity window. Work
 * that touches the prompt or the window runs on the UI thread.
 */
package com.norvero.go.plugins;

import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Biometric / device-credential unlock via the system BiometricPrompt, plus FLAG_SECURE. */
@CapacitorPlugin(name = "MdLock")
public class MdLockPlugin extends Plugin {

    /**
     * Weak biometrics or the device credential. This same set is checked in available and passed
     * to the prompt, so the two agree.
     */
    private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /** Can the device show a secure auth prompt at all? */
    @PluginMethod
    public void available(PluginCall call) {
        JSObject out = new JSObject();
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, gives
        // false.
        out.put("available", BiometricManager.from(getContext()).canAuthenticate(AUTH)
                == BiometricManager.BIOMETRIC_SUCCESS);
        call.resolve(out);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        String title = call.getString("title", "NorveRo Go");
        // BiometricPrompt is created and shown on the main thread, where it must run.
        bridge.getActivity().runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(bridge.getActivity(),
                    ContextCompat.getMainExecutor(getContext()),
                    new BiometricPrompt.AuthenticationCallback() {
                        // Only success and error end the call. A single unrecognised biometric is
                        // left to the prompt, which stays open for another try.
                        @Override public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r) {
                            JSObject out = new JSObject();
                            out.put("ok", true);
                            call.resolve(out);   // uniform {ok,error} contract
                        }
                        // Errors resolve with ok false rather than rejecting, so JS checks one
                        // field.
                        @Override public void onAuthenticationError(int code, @NonNull CharSequence err) {
                            JSObject out = new JSObject();
                            out.put("ok", false);
                            out.put("error", err.toString());   // cancel included
                            call.resolve(out);
                        }
                    });
            // No negative button is set; with DEVICE_CREDENTIAL allowed, the prompt builder
            // forbids one.
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title).setAllowedAuthenticators(AUTH).build());
        });
    }

    /** FLAG_SECURE: screen capture + recents thumbnail return black. */
    @PluginMethod
    public void setSecure(PluginCall call) {
        // A missing or non-boolean "on" counts as false and clears the flag.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags are changed on the UI thread, where window changes must be made.
        bridge.getActivity().runOnUiThread(() -> {
            if (on) bridge.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else bridge.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            call.resolve();
        });
    }

}
