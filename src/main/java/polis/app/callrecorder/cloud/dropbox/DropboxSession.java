/*
 * Wraps one private preferences file holding a single access_token string. Writes use apply, so
 * they are saved in the background but seen at once by later reads through the same preferences.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the access token of the linked Dropbox account in the app's "dropbox_session" preferences,
 * where it stays across restarts until the account is unlinked.
 */
public class DropboxSession {

    private SharedPreferences preferences;

    public DropboxSession(Context context) {
        preferences = context.getSharedPreferences("dropbox_session", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no account is linked.
     */
    public String getAccessToken() {
        return preferences.getString("access_token", null);
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString("access_token", accessToken).apply();
    }

    /**
     * After this, getAccessToken returns null again.
     */
    public void clearAccessToken() {
        preferences.edit().remove("access_token").apply();
    }
}
