/*
 * Pulls pending items from a configured notification server and posts each one as an Android
 * notification on a channel picked by the item's kind. poll reads the server base, bearer key, id
 * cursor and optional push token from one preference file. It asks for items after the cursor,
 * posts them, then saves the largest id seen as the new cursor. ensureChannels runs before any
 * posting, so the target channel exists and is named in the saved language.
 */
package com.norvero.go.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.norvero.go.MainActivity;
import com.norvero.go.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches new notifications from the app's server and shows them; used by the poll worker,
 *  pollNow and push wake-ups. */
final class NotifyPoller {

    /**
     * The only kinds with a channel of their own; any other kind from the server is posted on the
     * general one.
     */
    static final String[] KINDS = {"general", "urgent"};

    private NotifyPoller() {}

    /** Holds base, key, last, user, lang and push_token. */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("mdgo_notify", Context.MODE_PRIVATE);
    }

    static String channel(String kind) { return "mdgo_" + kind; }

    /** Creates the channels, or renames them in the saved language. */
    static void ensureChannels(Context ctx) {
        // Channels exist only from Android O on; below it, notifications are posted without
        // creating any.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An unset language counts as Arabic; any value other than "ar" gives English names.
        boolean ar = "ar".equals(prefs(ctx).getString("lang", "ar"));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (String k : KINDS) {
            boolean urgent = "urgent".equals(k);
            String name = urgent ? (ar ? "عاجل" : "Urgent") : (ar ? "عام" : "General");
            // Creating a channel whose id already exists renames it, which is how a language
            // change reaches channels made earlier.
            nm.createNotificationChannel(new NotificationChannel(channel(k), name, urgent
                    ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Shows what the server has after "last"; returns how many were shown. */
    static int poll(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String base = p.getString("base", null), key = p.getString("key", null);
        // Without a base or a key nothing is requested and the cursor is left alone.
        if (base == null || key == null) return 0;
        long last = p.getLong("last", 0L);
        String token = p.getString("push_token", null);
        try {
            // The token tells the server where to push wake-ups.
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/notifications?since=" + last
                    + (token == null ? "" : "&token=" + URLEncoder.encode(token, "UTF-8"))).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", "Bearer " + key);
            // Any status but 200 returns 0 without moving the cursor.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return 0;
            StringBuilder body = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) body.append(line).append('\n');
            }
            // Everything is read before anything is shown, so a bad answer shows nothing.
            JSONArray items = new JSONArray(body.toString());
            // Starting from last keeps the cursor unchanged for an empty list; ids 1 and 2 after a
            // cursor of 0 give max 2, so the next request sends since=2.
            long max = last;
            for (int i = 0; i < items.length(); i++) max = Math.max(max, items.getJSONObject(i).getLong("id"));
            ensureChannels(ctx);
            int shown = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                int id = item.getInt("id");
                // A missing or unknown kind, such as "other", falls back to "general".
                String kind = Arrays.asList(KINDS).contains(item.optString("kind")) ? item.optString("kind") : "general";
                // Tapping opens the app at the item's path (MdNotifyPlugin.takeOpen).
                Intent open = new Intent(ctx, MainActivity.class)
                        .putExtra("mdgo_open", item.optString("path"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The item id is the request code, so each notification keeps its own intent and
                // path; FLAG_UPDATE_CURRENT replaces the extras when an id repeats.
                PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification n = new NotificationCompat.Builder(ctx, channel(kind))
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(item.optString("title"))
                        .setContentText(item.optString("body"))
                        .setContentIntent(pi).setAutoCancel(true).build();
                try { NotificationManagerCompat.from(ctx).notify(id, n); shown++; }
                catch (SecurityException ignored) {}   // POST_NOTIFICATIONS not granted → stay silent
            }
            // The cursor moves past every fetched item, including any whose notify call was
            // refused.
            p.edit().putLong("last", max).apply();
            return shown;
        } catch (Exception e) {
            // Network, parse and missing-field errors all end here with 0; a throw before the save
            // keeps the old cursor.
            return 0;
        }
    }
}
