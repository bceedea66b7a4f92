// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not served by any
// registry). google-api-client-android's GoogleAccountCredential asks it for the access token it
// sends with every request, and invalidates that token when a request is answered with 401.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Hands out access tokens without any network: the token names the account.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // Any account gets a local token; Play services fetches real ones or throws.
        return "local-token:" + accountName;
    }

    /**
     * Tokens are made anew on every getToken, so there is nothing to forget.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
