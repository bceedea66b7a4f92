// Stand-in for Dropbox's sign-in service (the sign-in page or Dropbox app where the user lets the
// app reach the account). Plain: it reaches no Dropbox host.
package polis.app.callrecorder.stubs.dropbox;

import java.util.UUID;

/**
 * Signs the account in at once and hands back a new access token for it.
 */
public final class DropboxSignIn {

    private DropboxSignIn() {
    }

    public static String signIn() {
        // Unlike Dropbox, no user consent or account check happens.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
