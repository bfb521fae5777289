/*
 * Schedules, cancels and test-fires a daily backup reminder through WorkManager, and passes the
 * "backup" action from a notification tap on to JavaScript. A tap on a cold start is stored in
 * launchAction during load for JS to fetch with consumeLaunchAction. While the app is running,
 * handleOnNewIntent pushes it to "launchAction" listeners if any exist. On Android 13 and later,
 * schedule first asks for notification permission, and scheduling goes ahead whatever the answer.
 */
package com.norvero.go.plugins;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "MdBackup", permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
})
public class MdBackupPlugin extends Plugin {

    // One unique work name shared by schedule and cancel, so re-scheduling replaces the existing
    // job and cancel removes it.
    static final String WORK = "mdgo-daily-backup";
    // Extra key written by BackupReminderWorker into the tap intent and read back by takeAction.
    static final String EXTRA_ACTION = "mdgo_action";

    // The pending action, kept until a listener receives it or consumeLaunchAction returns it.
    // Both clear it, so each action is delivered once.
    private String launchAction;

    private void doSchedule(PluginCall call) {
        int hour = call.getInt("hour", 23);
        int minute = call.getInt("minute", 0);
        // The reminder fires 5 minutes after the given hour:minute.
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        // Calendar is lenient, so a minute past 59 rolls into the next hour: 21:58 becomes 22:03.
        next.set(Calendar.MINUTE, minute + 5);
        next.set(Calendar.SECOND, 0);
        // If that time has already passed today, move to tomorrow. Called at 23:10 with the
        // default 23:00, next is 23:05 on the following day.
        if (!next.after(now)) next.add(Calendar.DATE, 1);
        long delayMs = next.getTimeInMillis() - now.getTimeInMillis();

        // Daily periodic work, first run at the computed time.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(BackupReminderWorker.class, 24, TimeUnit.HOURS)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(getContext())
                .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req);

        JSObject out = new JSObject();
        out.put("next", next.getTimeInMillis());
        // Below Android 13 there is no runtime permission to post notifications, so the flag is
        // true there. Otherwise it reports whether the user granted it.
        out.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(out);
    }

    @PermissionCallback
    private void onNotifPermission(PluginCall call) { doSchedule(call); }

    @PluginMethod
    public void schedule(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The call is parked and resumed in onNotifPermission, which schedules whatever the
            // user chose.
            requestPermissionForAlias("notifications", call, "onNotifPermission");
            return;
        }
        doSchedule(call);
    }

    /** Test hook — only in debuggable builds. */
    @PluginMethod
    public void testReminder(PluginCall call) {
        // Release builds lack FLAG_DEBUGGABLE and are refused.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            call.reject("not_available");
            return;
        }
        WorkManager.getInstance(getContext())
                .enqueue(new OneTimeWorkRequest.Builder(BackupReminderWorker.class).build());
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        WorkManager.getInstance(getContext()).cancelUniqueWork(WORK);
        call.resolve();
    }

    /** Notification tap on a running app delivers the action here; it goes to JS
     *  listeners, or waits for consumeLaunchAction. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // With no listener, the action stays in launchAction for consumeLaunchAction.
        if (takeAction(intent) && hasListeners("launchAction")) {
            JSObject out = new JSObject();
            out.put("action", launchAction);
            launchAction = null;
            notifyListeners("launchAction", out);
        }
    }

    @Override
    public void load() {
        // No event is fired here because the web page cannot have listeners yet, so the action
        // waits in launchAction.
        takeAction(getActivity().getIntent()); // cold start
    }

    private boolean takeAction(Intent i) {
        if (i != null && i.getStringExtra(EXTRA_ACTION) != null) {
            launchAction = i.getStringExtra(EXTRA_ACTION);
            // Removing the extra from the activity intent keeps a later reload from reading the
            // same action again.
            i.removeExtra(EXTRA_ACTION); // one-shot, also across webview reloads
            return true;
        }
        return false;
    }

    @PluginMethod
    public void consumeLaunchAction(PluginCall call) {
        JSObject out = new JSObject();
        // JSONObject.NULL makes JS receive an explicit null rather than a missing key.
        out.put("action", launchAction == null ? JSONObject.NULL : launchAction);
        launchAction = null;
        call.resolve(out);
    }
}
