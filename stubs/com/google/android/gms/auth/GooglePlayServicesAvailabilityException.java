// Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException
// (not served by any registry). google-api-client-android's GoogleAccountCredential catches it
// around getToken.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token could not be had because Play services is missing or out of date.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
