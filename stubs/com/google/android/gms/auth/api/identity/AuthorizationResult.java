/*
 * Reports a resolution only while holding a consent intent; no email gives a null account.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for Google Play services' authorization result: a token, or a consent to ask for. */
public class AuthorizationResult {
    private final String token;
    private final String email;
    private final PendingIntent consent;

    AuthorizationResult(String token, String email, PendingIntent consent) {
        this.token = token;
        this.email = email;
        this.consent = consent;
    }

    public boolean hasResolution() { return consent != null; }

    public PendingIntent getPendingIntent() { return consent; }

    public String getAccessToken() { return token; }

    public GoogleSignInAccount toGoogleSignInAccount() { return email == null ? null : new GoogleSignInAccount(email); }
}
