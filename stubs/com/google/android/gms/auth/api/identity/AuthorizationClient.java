package com.google.android.gms.auth.api.identity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Stand-in for Google Play services' AuthorizationClient. A request naming an account is granted
 *  at once; one naming none asks for consent through the system account chooser. Tokens are
 *  random: no Google server is asked. */
public class AuthorizationClient {
    private final Activity activity;

    AuthorizationClient(Activity activity) { this.activity = activity; }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (request.account != null) return new Task<>(grant(request.account.name), null);
        Intent chooser = AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, null, null, null, null);
        PendingIntent consent = PendingIntent.getActivity(activity, 0, chooser, PendingIntent.FLAG_IMMUTABLE);
        return new Task<>(new AuthorizationResult(null, null, consent), null);
    }

    /** The consent's answer names the account; none means it was cancelled. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws Exception {
        String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null) throw new Exception("consent cancelled");
        return grant(account);
    }

    private static AuthorizationResult grant(String email) {
        return new AuthorizationResult(UUID.randomUUID().toString(), email, null);
    }
}
