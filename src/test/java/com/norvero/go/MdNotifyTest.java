/*
 * Tests MdNotify end to end against a local NotifyServer built with key k1. configure stores the
 * settings and schedules polling, send feeds items to the server, and shown runs pollNow and
 * returns how many notifications it posted. The tests cover the periodic work, once-only display,
 * channel names and blocking, the tap path and the debug-only worker trigger.
 */
package com.norvero.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvero.go.stubs.NotifyServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MdNotifyTest {
    NotifyServer server;
    Device d;
    /**
     * This is the notification manager of the same application the activity runs in, so it sees
     * what the poller posts.
     */
    final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Before
    public void start() throws Exception {
        server = new NotifyServer(0, "k1");
        d = Device.start();
    }

    @After
    public void stop() { server.stop(); }

    /** Posts an item to the server stand-in as the app's backend would get it. */
    static void send(NotifyServer server, String kind, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/notifications").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer k1");
        try (OutputStream os = c.getOutputStream()) {
            // The title "T " plus the path lets a test pick out an item, as the worker test does
            // with "T /w".
            os.write(new JSONObject().put("kind", kind).put("title", "T " + path).put("body", "B").put("path", path)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Returns the data of configure's reply, which carries status fields such as configured and
     * user.
     */
    static JSONObject configure(Device d, NotifyServer server, String key, String lang) throws Exception {
        return d.call("MdNotify", "configure", new JSONObject().put("base", "http://127.0.0.1:" + server.port())
                .put("key", key).put("user", "u1").put("lang", lang)).getJSONObject("data");
    }

    /**
     * This is the preference file NotifyPoller reads and writes.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mdgo_notify", 0);
    }

    int shown() throws Exception { return d.call("MdNotify", "pollNow").getJSONObject("data").getInt("shown"); }

    @Test
    public void configureSchedulesThePollAndStopClearsIt() throws Exception {
        JSONObject status = configure(d, server, "k1", "en");
        assertTrue(status.getBoolean("configured"));
        assertEquals("u1", status.getString("user"));
        assertEquals("en", prefs().getString("lang", null));
        WorkInfo work = WorkManager.getInstance(d.activity).getWorkInfosForUniqueWork("mdgo-notify-poll").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // The poll repeats every 15 minutes and runs only with a network connection.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());

        d.call("MdNotify", "stop");
        // stop empties the whole preference file, and status then reports the plugin as
        // unconfigured.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, MdBackupTest.state("mdgo-notify-poll"));
        assertFalse(d.call("MdNotify", "status").getJSONObject("data").getBoolean("configured"));
    }

    @Test
    public void pollNowShowsNewItemsOnceAndNothingWithAWrongKey() throws Exception {
        configure(d, server, "k1", "ar");
        send(server, "urgent", "/orders/1");
        send(server, "other", "/news/2");
        // Both items show in sending order, and the unknown kind "other" lands on the general
        // channel.
        assertEquals(2, shown());
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals("mdgo_urgent", all.get(0).getChannelId());
        assertEquals("mdgo_general", all.get(1).getChannelId());
        // Two items leave the cursor at 2, so the next poll sends since=2 and finds nothing new.
        assertEquals(2, prefs().getLong("last", 0));
        assertEquals(0, shown());

        send(server, "general", "/news/3");
        // After reconfiguring with a wrong key, the item sent under k1 is never shown.
        configure(d, server, "wrong", "ar");
        assertEquals(0, shown());
    }

    @Test
    public void tappedNotificationGivesOpenEventOrWaitsForConsumeOpen() throws Exception {
        configure(d, server, "k1", "ar");
        send(server, "general", "/orders/9");
        shown();
        // The tap intent is read from the first notification's PendingIntent.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MdBackupTest.tapReaches(d, tap, "MdNotify", "consumeOpen", "open", "path", "/orders/9");
    }

    @Test
    public void channelsFollowLangAndStatusAndSettingsNameThem() throws Exception {
        configure(d, server, "k1", "ar");
        // With lang ar, the urgent channel has its Arabic name and high importance; setLang
        // renames both channels at once.
        assertEquals("عاجل", nm.getNotificationChannel("mdgo_urgent").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("mdgo_urgent").getImportance());
        d.call("MdNotify", "setLang", new JSONObject().put("lang", "en"));
        assertEquals("Urgent", nm.getNotificationChannel("mdgo_urgent").getName().toString());
        assertEquals("General", nm.getNotificationChannel("mdgo_general").getName().toString());

        NotificationChannel blocked = nm.getNotificationChannel("mdgo_general");
        blocked.setImportance(NotificationManager.IMPORTANCE_NONE);
        // Re-creating the channel with importance NONE is how the test blocks it; status then
        // lists that kind under blocked.
        nm.createNotificationChannel(blocked);
        assertEquals("[\"general\"]", d.call("MdNotify", "status").getJSONObject("data").getJSONArray("blocked").toString());

        d.call("MdNotify", "openSettings", new JSONObject().put("kind", "urgent"));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // openSettings opens the system page for that kind's channel, mdgo_urgent for urgent.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("mdgo_urgent", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void testWorkerRunsTheRealPollWorkerOnlyWhenDebuggable() throws Exception {
        configure(d, server, "k1", "ar");
        send(server, "general", "/w");
        // The same options are sent twice; only the debuggable flag set between the calls changes
        // the answer.
        JSONObject now = new JSONObject().put("delayMs", 0);
        assertEquals("not_available", d.call("MdNotify", "testWorker", now).getJSONObject("error").getString("message"));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(d.call("MdNotify", "testWorker", now).getBoolean("success"));
        // The posted title shows that the real NotifyPollWorker fetched and showed the item sent
        // earlier.
        assertEquals("T /w", MdBackupTest.posted(d, 1).get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
