// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not served by any
// registry).
package com.google.android.gms.common.api;

/**
 * An OAuth 2.0 scope that a sign-in asks for, named by its URI.
 */
public final class Scope {

    private final String scopeUri;

    /**
     * Compared by identity here, not by URI as Play services' Scope is.
     */
    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

}
