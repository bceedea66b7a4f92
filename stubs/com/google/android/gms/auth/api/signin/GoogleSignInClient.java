// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient
// (not served by any registry).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Starts a sign-in and signs the remembered account out.
 */
public class GoogleSignInClient {

    private final Context context;

    /**
     * Options are dropped; Play services builds the sign-in intent from them.
     */
    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    /**
     * The intent to start for a result. Whoever answers it puts the account's e-mail address in
     * the result under AccountManager.KEY_ACCOUNT_NAME (see GoogleSignIn).
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * Forgets the signed-in account, so getLastSignedInAccount returns null again.
     */
    public Task<Void> signOut() {
        GoogleSignIn.forgetAccount(context);
        return Tasks.forResult(null);
    }
}
