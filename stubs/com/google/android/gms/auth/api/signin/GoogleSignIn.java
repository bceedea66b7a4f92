// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (not
// served by any registry). There is no sign-in screen: the caller of startActivityForResult answers
// the sign-in intent with RESULT_OK and the account's e-mail address in the extra
// android.accounts.AccountManager.KEY_ACCOUNT_NAME ("authAccount").
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point of sign-in. The account signed in last is remembered in shared preferences until
 * signOut.
 */
public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static final String PREFS_NAME = "com.google.android.gms.signin";
    private static final String KEY_EMAIL = "email";

    /** Set by getClient, where the sign-in starts, and used to remember its result. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    /**
     * The remembered account, or null when nobody is signed in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /**
     * Reads the answer to the sign-in intent. An answer without an e-mail address fails the task.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            // A plain Exception; Play services fails the task with an ApiException holding the
            // status.
            return Tasks.forException(new Exception("Sign-in result carries no account"));
        }
        prefs(appContext).edit().putString(KEY_EMAIL, email).apply();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static void forgetAccount(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
