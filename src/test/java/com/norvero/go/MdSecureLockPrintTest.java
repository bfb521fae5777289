/*
 * Drives MdSecure, MdLock and MdPrint through Device. Quick calls use call, which returns the
 * reply at once; authenticate uses post, then reply with the returned id, because its answer only
 * comes after the prompt ends. Biometric behaviour is steered through Robolectric's
 * BiometricManager and BiometricPrompt shadows. Printing is captured by the PrintSpooler shadow
 * that @Config installs in place of PrintManager.print.
 */
package com.norvero.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Encrypted storage (on the keystore stand-in of stubs/), biometric lock and printing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MdSecureLockPrintTest.PrintSpooler.class)
public class MdSecureLockPrintTest {
    /**
     * Returns the whole reply, so callers read success, data or error from it as each case needs.
     */
    static JSONObject secure(Device d, String method, JSONObject options) throws Exception {
        return d.call("MdSecure", method, options);
    }

    @Test
    public void secureStoresEncryptedValues() throws Exception {
        Device d = Device.start();
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("mdgo_secure", Context.MODE_PRIVATE);
        assertTrue(secure(d, "set", new JSONObject().put("key", "pin").put("value", "1234")).getBoolean("success"));
        // The stored string must differ from the plaintext, showing that set writes a sealed form
        // under the same preference name.
        assertNotEquals("1234", stored.getString("pin", null));
        assertEquals("1234", secure(d, "get", new JSONObject().put("key", "pin")).getJSONObject("data").getString("value"));

        String sealed = stored.getString("pin", null);
        // Swaps the last four characters for BBBB, or for AAAA unless they already were AAAA, so
        // the text always changes. For example, a value ending in AAAA ends in BBBB, and any other
        // ending becomes AAAA. It needs a stored value of at least four characters.
        stored.edit().putString("pin", sealed.substring(0, sealed.length() - 4) + (sealed.endsWith("AAAA") ? "BBBB" : "AAAA")).commit();
        // An altered value must be rejected with secure_read_failed rather than decoded into wrong
        // text.
        assertEquals("secure_read_failed", secure(d, "get", new JSONObject().put("key", "pin")).getJSONObject("error").getString("message"));

        // Setting JSON null overwrites the tampered entry, so the next get must succeed with a
        // null value instead of failing.
        secure(d, "set", new JSONObject().put("key", "pin").put("value", JSONObject.NULL));
        assertTrue(secure(d, "get", new JSONObject().put("key", "pin")).getJSONObject("data").isNull("value"));
        // A get with no key option answers with an error message, not data.
        assertEquals("key required", secure(d, "get", new JSONObject()).getJSONObject("error").getString("message"));
    }

    @Test
    public void lockFollowsTheDeviceAndItsPrompt() throws Exception {
        Device d = Device.start();
        // The shadow decides what the activity's BiometricManager reports, so available must
        // follow setCanAuthenticate in both directions.
        ShadowBiometricManager biometrics = Shadow.extract(d.activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        assertTrue(d.call("MdLock", "available").getJSONObject("data").getBoolean("available"));
        biometrics.setCanAuthenticate(false);
        assertFalse(d.call("MdLock", "available").getJSONObject("data").getBoolean("available"));

        biometrics.setCanAuthenticate(true);
        String ok = d.post("MdLock", "authenticate", null);
        // The shadow can only finish a session once a prompt is showing, so this waits for one
        // before completing it.
        d.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(d.reply(ok).getJSONObject("data").getBoolean("ok"));
        String cancelled = d.post("MdLock", "authenticate", null);
        d.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A user cancel must resolve with ok false and the prompt's error text, not fail the call.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        JSONObject out = d.reply(cancelled).getJSONObject("data");
        assertFalse(out.getBoolean("ok"));
        assertEquals("Cancelled", out.getString("error"));

        AppLauncherTest.windowFlagFollows(d, "MdLock", "setSecure", WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void printHandsTheSpoolerAnA4Job() throws Exception {
        Device d = Device.start();
        // The shadow records the job, so the name and media size checked next are the ones MdPrint
        // passed to PrintManager.print.
        assertTrue(d.call("MdPrint", "print", new JSONObject().put("name", "Invoice 7")).getBoolean("success"));
        assertEquals("Invoice 7", PrintSpooler.name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintSpooler.attributes.getMediaSize());
        // Without a name option the job takes the app's title; this overwrites the job recorded by
        // the first print.
        d.call("MdPrint", "print");
        assertEquals("NorveRo Go", PrintSpooler.name);
    }

    /** The device's print spooler: records what it is handed. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static, so each print replaces the previous job's name and attributes.
         */
        static String name;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            name = printJobName;
            attributes = attrs;
            // No PrintJob is returned, yet MdPrint still reports success, as the first print
            // assertion shows.
            return null;
        }
    }
}
