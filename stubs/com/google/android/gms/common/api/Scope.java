// Stand-in for Play services' Scope (com.google.android.gms:play-services-base): an OAuth scope URI.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
