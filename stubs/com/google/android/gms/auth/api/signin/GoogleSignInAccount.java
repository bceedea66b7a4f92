// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (not served by any registry).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * A signed-in Google account, known by its e-mail address.
 */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The Android account of type "com.google" named by the e-mail address.
     */
    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
