package com.google.android.gms.common.api;

/** Stand-in for Google Play services' OAuth scope. */
public class Scope {
    final String uri;

    public Scope(String uri) { this.uri = uri; }
}
