/*
 * Gets a Google Drive access token (drive.file scope) for JavaScript, optionally after letting the
 * user pick an account. addAccount opens the system account picker. The picked name goes to
 * authorize, the same path getAccessToken takes. If Google reports that consent is needed,
 * authorize parks the call in pending and launches the consent screen. That result is turned into
 * {token, email} by resolveToken. Both launchers share the single pending call slot.
 */
package com.norvero.go.plugins;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;

/** Native Google account picker + Drive authorization (returns an access token).
 *  Consent and account picking run through registered activity-result launchers. */
@CapacitorPlugin(name = "MdGoogle")
public class MdGooglePlugin extends Plugin {

    private static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    /**
     * Call waiting for a launcher result. Each handler clears it before use, so a result resolves
     * the call at most once.
     */
    private PluginCall pending;
    private String pendingEmail;   // fallback email when the result carries no account
    private ActivityResultLauncher<IntentSenderRequest> consent;   // Drive consent → result of authorize()
    private ActivityResultLauncher<Intent> chooser;   // system account picker → re-authorize for that account

    @Override
    public void load() {
        // Launchers are registered in load because AndroidX requires registration before the
        // activity is started.
        consent = getActivity().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                    PluginCall call = pending;
                    pending = null;
                    // A result with no waiting call is ignored.
                    if (call == null) return;
                    try {
                        AuthorizationResult r = Identity.getAuthorizationClient(getActivity())
                                .getAuthorizationResultFromIntent(result.getData());
                        // pendingEmail is the email given to authorize before consent was shown,
                        // used if the result names no account.
                        resolveToken(call, r, pendingEmail);
                    } catch (Exception e) {
                        // Any failure to read the consent result, including a dismissed screen, is
                        // reported as a cancel.
                        call.reject("google_auth_cancelled", e);
                    }
                });
        chooser = getActivity().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    PluginCall call = pending;
                    pending = null;
                    if (call == null) return;
                    // Any code other than RESULT_OK, or a missing intent, counts as a cancel.
                    String account = (result.getResultCode() != Activity.RESULT_OK || result.getData() == null)
                            ? null : result.getData().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (account == null) { call.reject("google_auth_cancelled"); return; }
                    // Re-enters authorize for the picked account, which may park the call again
                    // for the consent launcher.
                    authorize(call, account);
                });
    }

    /** Authorize the Drive scope (one-time consent for the given account).
     *  Resolves {token, email}; cancelled consent rejects "google_auth_cancelled". */
    @PluginMethod
    public void getAccessToken(PluginCall call) {
        // Email is optional; without it no account is preset on the request.
        authorize(call, call.getString("email"));
    }

    private void authorize(PluginCall call, String email) {
        AuthorizationRequest.Builder b = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_FILE)));
        // A null or empty email leaves the account unset, so the Google library chooses the
        // account.
        if (email != null && !email.isEmpty())
            b.setAccount(new Account(email, "com.google"));
        Identity.getAuthorizationClient(getActivity())
                .authorize(b.build())
                .addOnSuccessListener(r -> {
                    // A resolution means the user must still grant the scope. Without one, the
                    // token is already in the result.
                    if (r.hasResolution() && r.getPendingIntent() != null) {
                        pending = call;
                        pendingEmail = email;
                        consent.launch(
                                new IntentSenderRequest.Builder(r.getPendingIntent().getIntentSender()).build());
                    } else {
                        resolveToken(call, r, email);
                    }
                })
                .addOnFailureListener(e -> call.reject("google_auth_failed", e));
    }

    private void resolveToken(PluginCall call, AuthorizationResult r, String email) {
        String token = r.getAccessToken();
        // A result without a token rejects rather than resolving with an empty token.
        if (token == null) { call.reject("google_no_token"); return; }
        JSObject out = new JSObject();
        out.put("token", token);
        // The email from the result wins; otherwise the email the caller supplied is returned,
        // which may be null.
        String e = r.toGoogleSignInAccount() != null ? r.toGoogleSignInAccount().getEmail() : null;
        out.put("email", e != null ? e : email);
        call.resolve(out);
    }

    /** Shows Android's account picker, then authorizes Drive for the picked account.
     *  Resolves {token, email}. */
    @PluginMethod
    public void addAccount(PluginCall call) {
        // Picker limited to accounts of type "com.google".
        Intent intent = AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, null, null, null, null);
        // Set before launching so the chooser callback finds the call.
        pending = call;
        chooser.launch(intent);
    }

    /** No-op on Android. */
    @PluginMethod
    public void signOut(PluginCall call) {
        call.resolve();
    }
}
