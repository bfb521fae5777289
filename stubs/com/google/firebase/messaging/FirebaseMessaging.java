package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Stand-in for Firebase Cloud Messaging (Google's servers can't be had here): the device's
 *  token is random, made once and then kept. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void setAutoInitEnabled(boolean enabled) {}

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return new Task<>(token, null);
    }
}
