/*
 * Builder passes the scopes and optional account through unchanged; AuthorizationClient reads only
 * the account.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

/** Stand-in for Google Play services' authorization request: scopes and an optional account. */
public class AuthorizationRequest {
    final List<Scope> scopes;
    final Account account;

    private AuthorizationRequest(List<Scope> scopes, Account account) {
        this.scopes = scopes;
        this.account = account;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private List<Scope> scopes;
        private Account account;

        public Builder setRequestedScopes(List<Scope> scopes) { this.scopes = scopes; return this; }

        public Builder setAccount(Account account) { this.account = account; return this; }

        public AuthorizationRequest build() { return new AuthorizationRequest(scopes, account); }
    }
}
