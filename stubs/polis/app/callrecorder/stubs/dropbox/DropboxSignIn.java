package polis.app.callrecorder.stubs.dropbox;

import java.util.UUID;

/**
 * Stands in for Dropbox's sign-in service (the sign-in page or Dropbox app where the user lets the
 * app reach the account). It reaches no Dropbox host: it hands back a new access token for the
 * account at once.
 */
public final class DropboxSignIn {

    private DropboxSignIn() {
    }

    public static String signIn() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
