package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services' signed-in account. */
public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) { this.email = email; }

    public String getEmail() { return email; }
}
