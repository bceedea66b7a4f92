/*
 * Builds a fresh DbxClientV2 on each call from the token stored in DropboxSession and the host set
 * in Config. For Dropbox's default API host the SDK's own configuration is used. For any other
 * host, a custom requestor rewrites every request address so calls reach that host and port over
 * http.
 */
package polis.app.callrecorder.cloud.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;

import polis.app.callrecorder.App;
import polis.app.callrecorder.data.Config;

/**
 * Builds the Dropbox client for the linked account, with the token kept by DropboxSession.
 */
public class DropboxClientFactory {

    /**
     * The host comes from Config. Dropbox's own API host keeps the SDK's hosts; any other host
     * (the local replacement, e.g. "127.0.0.1:40123") serves the API and content calls alike, over
     * plain http.
     */
    public static DbxClientV2 getClient() {
        // Read on each call, so a link or unlink takes effect with the next client built.
        String accessToken = new DropboxSession(App.getContext()).getAccessToken();
        String host = Config.getInstance().getDropboxHost();
        if (host.equals(DbxHost.DEFAULT.getApi())) {
            return new DbxClientV2(DbxRequestConfig.newBuilder("CallRecorder").build(), accessToken);
        }
        // The SDK's addresses take no port, so the client gets the host name alone and each
        // request is sent to the whole host.
        String hostName = host.replaceFirst(":[0-9]+$", "");
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("CallRecorder")
                .withHttpRequestor(new PlainHttpRequestor(host))
                .build();
        // All four SDK hosts get the same name, so every kind of request passes through
        // PlainHttpRequestor, which puts the port back.
        return new DbxClientV2(requestConfig, accessToken, new DbxHost(hostName, hostName, hostName, hostName));
    }

    /**
     * The SDK writes every address as https to the bare host name; this sends it to the given
     * host and port over http instead.
     */
    private static class PlainHttpRequestor extends StandardHttpRequestor {
        /**
         * The full host, port included, as set in Config.
         */
        private String host;

        PlainHttpRequestor(String host) {
            super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
            this.host = host;
        }

        @Override
        protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
            return super.prepRequest(url.replaceFirst("^https://[^/]+", "http://" + host), headers, streaming);
        }
    }
}
