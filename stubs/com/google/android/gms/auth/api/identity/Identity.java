package com.google.android.gms.auth.api.identity;

import android.app.Activity;

/** Stand-in for Google Play services' Identity API (Google sign-in can't be had here). */
public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
