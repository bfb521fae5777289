/*
 * Exercises the MdBackup plugin: scheduling its daily WorkManager job, cancelling it, and the
 * debug-only test reminder whose tap hands a backup action to the page. Its helpers state, posted
 * and tapReaches are also used by the other plugin tests.
 */
package com.norvero.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MdBackupTest {
    /**
     * get() blocks until WorkManager answers; null means nothing was ever enqueued under that
     * unique name.
     */
    static WorkInfo.State state(String uniqueWork) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueWork).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    /** Waits for the notifications that the app posts from a worker. */
    static List<Notification> posted(Device d, int count) throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Workers post from a background thread, so this polls through Device.until for up to 10
        // s; the list returned may hold fewer than count after a timeout, or more.
        d.until(() -> shadowOf(nm).getAllNotifications().size() >= count);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void scheduleGivesNextRunFiveMinutesAfterTheHourAndCancelCancels() throws Exception {
        Device d = Device.start();
        // Taken before the call, so the returned next time can be checked as later than it.
        long now = System.currentTimeMillis();
        // A request for 6:30 yields a next run at 6:35, and that run falls within the following 24
        // hours.
        JSONObject out = d.call("MdBackup", "schedule", new JSONObject().put("hour", 6).put("minute", 30)).getJSONObject("data");
        assertTrue(out.getBoolean("notifications"));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(out.getLong("next"));
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(35, next.get(Calendar.MINUTE));
        assertTrue(out.getLong("next") > now && out.getLong("next") <= now + 24 * 3600_000L);
        assertEquals(WorkInfo.State.ENQUEUED, state("mdgo-daily-backup"));
        d.call("MdBackup", "cancel");
        assertEquals(WorkInfo.State.CANCELLED, state("mdgo-daily-backup"));
    }

    @Test
    public void testReminderPostsTheReminderWhoseTapGivesTheBackupAction() throws Exception {
        Device d = Device.start();
        assertEquals("not_available", d.call("MdBackup", "testReminder").getJSONObject("error").getString("message"));
        // Marking the application debuggable in place is what lets the same device accept
        // testReminder on the second call.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(d.call("MdBackup", "testReminder").getBoolean("success"));
        Notification n = posted(d, 1).get(0);
        assertEquals(d.activity.getString(R.string.backup_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
        // getSavedIntent reads the intent held by the notification's PendingIntent, which is what
        // a tap would deliver.
        tapReaches(d, shadowOf(n.contentIntent).getSavedIntent(), "MdBackup", "consumeLaunchAction", "launchAction", "action", "backup");
    }

    /** A notification's tap, as a new intent, waits for the consume call and is handed out once,
     *  or goes to a listener. */
    static void tapReaches(Device d, Intent tap, String plugin, String consume, String event, String field, String value)
            throws Exception {
        // A copy of the tap arrives as a new intent while the activity is running.
        d.controller.newIntent(new Intent(tap));
        assertEquals(value, d.call(plugin, consume).getJSONObject("data").getString(field));
        // A second consume finds the field null, so the action is handed out only once.
        assertTrue(d.call(plugin, consume).getJSONObject("data").isNull(field));
        String listener = d.listen(plugin, event);
        // Once a listener exists, the same tap is delivered as an event instead of waiting for a
        // consume call.
        d.controller.newIntent(new Intent(tap));
        assertEquals(value, d.messages(listener).get(0).getJSONObject("data").getString(field));
    }
}
