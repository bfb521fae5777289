/*
 * Runs as a WorkManager job: it makes sure the notification channel exists, then posts one
 * reminder whose tap relaunches MainActivity carrying the backup action extra that MdBackupPlugin
 * reads. MdBackupPlugin schedules it daily and, in debug builds, once on demand.
 */
package com.norvero.go.plugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvero.go.MainActivity;
import com.norvero.go.R;

/** Posts the daily backup reminder; tapping opens the app with the "backup" action
 *  (picked up by MdBackupPlugin). */
public class BackupReminderWorker extends Worker {

    /**
     * Channel id shared by the channel created below and the builder, so the notification lands in
     * that channel.
     */
    private static final String CHANNEL = "mdgo_backup";

    public BackupReminderWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Channels exist only from Android 8; creating one that already exists again is harmless,
        // so each run can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    ctx.getString(R.string.backup_channel), NotificationManager.IMPORTANCE_DEFAULT);
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // Tapping the notification opens the app with the backup action.
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra(MdBackupPlugin.EXTRA_ACTION, "backup")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras instead of creating a new one per run.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(ctx.getString(R.string.backup_title))
                .setContentText(ctx.getString(R.string.backup_text))
                .setContentIntent(pi).setAutoCancel(true);
        // Fixed id 1001 means a new reminder replaces an unread earlier one instead of stacking.
        try { NotificationManagerCompat.from(ctx).notify(1001, b.build()); }
        catch (SecurityException ignored) {}   // POST_NOTIFICATIONS not granted → stay silent
        // Reports success even when posting was refused, so WorkManager does not retry.
        return Result.success();
    }
}
