package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/** Stand-in for Firebase's app registry: the default app exists when the app's resources hold
 *  google_app_id, as Firebase's own start-up decides. */
public class FirebaseApp {
    private FirebaseApp() {}

    public static List<FirebaseApp> getApps(Context ctx) {
        int id = ctx.getResources().getIdentifier("google_app_id", "string", ctx.getPackageName());
        return id == 0 ? Collections.emptyList() : Collections.singletonList(new FirebaseApp());
    }
}
