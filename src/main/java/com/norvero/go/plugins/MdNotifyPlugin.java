/*
 * Bridges the web layer to native notification handling. configure saves server and user settings
 * into NotifyPoller's preferences, creates channels and schedules a unique periodic poll worker.
 * stop clears those settings and cancels that same work by name. A notification-tap path arrives
 * as the mdgo_open intent extra and is captured on load or on a new intent. It is then handed to
 * JavaScript either through an open event or later through consumeOpen.
 */
package com.norvero.go.plugins;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "MdNotify",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class MdNotifyPlugin extends Plugin {
    // A single background thread for pollNow, so manual polls run one at a time and never on the
    // UI thread.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    // Pending tap path shared by takeOpen, handleOnNewIntent and consumeOpen. Null means nothing
    // is pending, and each reader sets it back to null so a path is delivered once.
    private String openPath;

    // True only when notifications are enabled for the app and, on Android 13 and later, the
    // runtime permission is also granted; below 13 the first check alone decides.
    private boolean granted() {
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED);
    }

    // Writes all settings in one apply so they land together. A missing last becomes 0 and a
    // missing lang becomes ar, while a missing base, key or user is stored as null. It ends by
    // resolving the call with the status result.
    private void doConfigure(PluginCall call) {
        Context ctx = getContext();
        NotifyPoller.prefs(ctx)
            .edit()
            .putString("base", call.getString("base"))
            .putString("key", call.getString("key"))
            .putLong("last", call.getLong("last", 0L))
            .putString("user", call.getString("user"))
            .putString("lang", call.getString("lang", "ar"))
            .apply();
        NotifyPoller.ensureChannels(ctx);
        // استطلاع دوري كل 15 دقيقة عند توفر الشبكة
        Constraints net = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                NotifyPollWorker.class, 15L, TimeUnit.MINUTES
            )
            .setConstraints(net)
            .build();
        // UPDATE keeps a single job named mdgo-notify-poll and replaces its request, so calling
        // configure again does not stack extra pollers; stop cancels by this same name.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("mdgo-notify-poll", ExistingPeriodicWorkPolicy.UPDATE, work);
        status(call);
    }

    /** يأخذ مسار الفتح من الـ intent ويزيل الـ extra كي لا يُستهلك مرتين */
    private boolean takeOpen(Intent intent) {
        // Returns false when there is no intent or no extra, leaving any path already held in
        // openPath untouched.
        if (intent == null || intent.getStringExtra("mdgo_open") == null) return false;
        openPath = intent.getStringExtra("mdgo_open");
        // After removal, a later read of the same intent finds no extra, so the path cannot be
        // captured a second time.
        intent.removeExtra("mdgo_open");
        return true;
    }

    @Override
    public void load() {
        // أول تشغيل بعد ضغطة إشعار: الأكتيفيتي نفسه جاء بالـ extra
        takeOpen(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // If no JavaScript listener is attached yet, the path stays in openPath so consumeOpen can
        // still return it later.
        if (takeOpen(intent) && hasListeners("open")) {
            JSObject out = new JSObject();
            out.put("path", openPath);
            openPath = null;
            notifyListeners("open", out);
        }
    }

    @PermissionCallback
    private void onPermission(PluginCall call) {
        // نُكمل الإعداد بصرف النظر عن النتيجة
        doConfigure(call);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // Example: on API 33 with the permission not yet granted, the call is parked and
        // onPermission continues it. On API 31 the version test fails and configuration runs at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "onPermission");
            return;
        }
        doConfigure(call);
    }

    /** يحفظ لغة المستخدم ويحدّث قنوات الإشعار بها */
    @PluginMethod
    public void setLang(PluginCall call) {
        NotifyPoller.prefs(getContext()).edit().putString("lang", call.getString("lang", "ar")).apply();
        NotifyPoller.ensureChannels(getContext());
        call.resolve();
    }

    /** مسار الإشعار الذي فُتح به التطبيق (يُستهلك مرة واحدة) */
    @PluginMethod
    public void consumeOpen(PluginCall call) {
        JSObject out = new JSObject();
        // Resolves path as JSON null rather than omitting the field when nothing is pending.
        out.put("path", openPath == null ? JSONObject.NULL : openPath);
        openPath = null;
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        // configured reflects only whether a key was saved, not whether the polling work is
        // scheduled.
        out.put("configured", NotifyPoller.prefs(ctx).getString("key", null) != null);
        out.put("user", NotifyPoller.prefs(ctx).getString("user", null));
        out.put("permission", granted());
        JSONArray blocked = new JSArray();
        // قنوات الإشعار موجودة على أندرويد 8+ فقط
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            for (String k : NotifyPoller.KINDS) {
                NotificationChannel ch = nm.getNotificationChannel(NotifyPoller.channel(k));
                // A channel that does not exist yet returns null and is not reported. Only
                // importance NONE, meaning the user switched that channel off, counts as blocked.
                if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) blocked.put(k);
            }
        }
        out.put("blocked", blocked);
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Clears every value in the poller preferences, including any saved push_token, so
        // configure must run again before polling has settings.
        NotifyPoller.prefs(getContext()).edit().clear().apply();
        WorkManager.getInstance(getContext()).cancelUniqueWork("mdgo-notify-poll");
        call.resolve();
    }

    /** فتح إعداد القناة المحدّدة مباشرة بدل صفحة التطبيق الكاملة */
    @PluginMethod
    public void openSettings(PluginCall call) {
        String kind = call.getString("kind");
        Intent i;
        // With a kind on Android 8+ the user lands on that one channel's page. Without a kind on
        // 8+ they land on the app's notification page, and before 8 on the generic app details
        // page.
        if (kind != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_CHANNEL_ID, NotifyPoller.channel(kind));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        } else {
            i = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        }
        // The package extra is added in every branch, and NEW_TASK lets the settings screen start
        // as its own task.
        i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void pollNow(PluginCall call) {
        // الشبكة لا تُستطلع على خيط الواجهة
        io.execute(() -> {
            JSObject out = new JSObject();
            // The call is resolved from the worker thread with whatever poll returns, under shown.
            out.put("shown", NotifyPoller.poll(getContext()));
            call.resolve(out);
        });
    }

    /** رمز FCM، أو null إن تعذّر الحصول عليه */
    @PluginMethod
    public void pushToken(PluginCall call) {
        JSObject out = new JSObject();
        out.put("token", JSONObject.NULL);
        try {
            // With no Firebase app initialised, resolves immediately with a null token instead of
            // touching FirebaseMessaging.
            if (FirebaseApp.getApps(getContext()).isEmpty()) {
                call.resolve(out);
                return;
            }
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.setAutoInitEnabled(true);
            fm.getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    // Stores the token under push_token, the same key MdPushService writes when
                    // the token is refreshed.
                    NotifyPoller.prefs(getContext()).edit()
                        .putString("push_token", task.getResult()).apply();
                    JSObject ok = new JSObject();
                    ok.put("token", task.getResult());
                    call.resolve(ok);
                } else {
                    call.resolve(out);
                }
            });
        } catch (Throwable t) {
            // أي فشل هنا يعيد رمزًا بقيمة null
            call.resolve(out);
        }
    }

    /** للاختبار على البناءات القابلة للتنقيح: يجدول جولة استطلاع واحدة بعد مهلة */
    @PluginMethod
    public void testWorker(PluginCall call) {
        // Builds without FLAG_DEBUGGABLE are rejected with not_available.
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            call.reject("not_available");
            return;
        }
        // The delay defaults to 5000 ms, and this request carries no network constraint, unlike
        // the periodic one.
        OneTimeWorkRequest one = new OneTimeWorkRequest.Builder(NotifyPollWorker.class)
            .setInitialDelay(call.getInt("delayMs", 5000), TimeUnit.MILLISECONDS)
            .build();
        WorkManager.getInstance(getContext()).enqueue(one);
        call.resolve();
    }
}
