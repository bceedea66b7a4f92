// Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException (not
// served by any registry). google-api-client-android's GoogleAccountCredential catches it around
// getToken.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token could not be had until the user acts, by starting the intent.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
