/*
 * Runs the AppLauncher plugin inside Device, the Robolectric host for MainActivity, and checks
 * deep links, back presses, the keep-awake window flag and which URLs openUrl will start.
 */
package com.norvero.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    private static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    @Test
    public void deepLinksReachAppUrlOnColdStartAndAsNewIntent() throws Exception {
        // The launch intent's URL reaches a listener that was added after setup, so a link from a
        // cold start is not lost.
        Device d = Device.start(view("com.norvero.go://orders/7"));
        String appUrl = d.listen("AppLauncher", "appUrl");
        assertEquals("com.norvero.go://orders/7", d.messages(appUrl).get(0).getJSONObject("data").getString("url"));
        int before = d.messages(appUrl).size();
        // The https link is not passed on: of these two new intents only the app's own scheme adds
        // a message.
        d.controller.newIntent(view("https://example.com/x"));
        d.controller.newIntent(view("com.norvero.go://pay"));
        List<JSONObject> got = d.messages(appUrl);
        assertEquals(before + 1, got.size());
        assertEquals("com.norvero.go://pay", got.get(before).getJSONObject("data").getString("url"));
    }

    @Test
    public void backPressGoesToListenerElseAppGoesToBackground() throws Exception {
        Device d = Device.start();
        // With no backButton listener, the press moves the task to the back.
        d.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(d.activity).isTaskMovedToBack());

        d = Device.start();
        String back = d.listen("AppLauncher", "backButton");
        // With a listener, the press becomes one event and the task stays in front.
        d.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, d.messages(back).size());
        assertFalse(shadowOf(d.activity).isTaskMovedToBack());
    }

    @Test
    public void keepAwakeSetsAndClearsTheFlag() throws Exception {
        windowFlagFollows(Device.start(), "AppLauncher", "keepAwake", WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The method with on true sets the window flag; with on false clears it. */
    static void windowFlagFollows(Device d, String plugin, String method, int flag) throws Exception {
        // The flag is checked by masking the window's flags, so other flags set on the window do
        // not affect the result.
        d.call(plugin, method, new JSONObject().put("on", true));
        assertTrue((d.activity.getWindow().getAttributes().flags & flag) != 0);
        d.call(plugin, method, new JSONObject().put("on", false));
        assertEquals(0, d.activity.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void openUrlStartsViewIntentsForAllowedSchemesOnly() throws Exception {
        Device d = Device.start();
        for (String url : new String[] {"https://norvero.com", "tel:+201000000000", "whatsapp://send?phone=1"}) {
            assertTrue(d.call("AppLauncher", "openUrl", new JSONObject().put("url", url)).getBoolean("success"));
            // getNextStartedActivity takes the intent off the queue, so each pass checks the
            // intent its own call started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        assertEquals("unsupported_url", d.call("AppLauncher", "openUrl", new JSONObject().put("url", "ftp://x"))
                .getJSONObject("error").getString("message"));
        // With activity checking on, Robolectric fails startActivity when nothing resolves the
        // intent, and openUrl reports that as no_app; the same whatsapp scheme passed earlier with
        // checking off.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("no_app", d.call("AppLauncher", "openUrl", new JSONObject().put("url", "whatsapp://send"))
                .getJSONObject("error").getString("message"));
    }
}
