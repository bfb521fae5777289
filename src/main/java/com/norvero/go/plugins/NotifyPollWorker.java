package com.norvero.go.plugins;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** One poll round of the notification server, scheduled by MdNotifyPlugin. */
public class NotifyPollWorker extends Worker {

    public NotifyPollWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    @NonNull
    @Override
    public Result doWork() {
        NotifyPoller.poll(getApplicationContext());
        // Failures are not retried: the next periodic run polls again.
        return Result.success();
    }
}
