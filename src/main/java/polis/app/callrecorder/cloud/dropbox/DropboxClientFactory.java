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
     * (the local replacement) serves the API and content calls alike, over plain http.
     */
    public static DbxClientV2 getClient() {
        String accessToken = new DropboxSession(App.getContext()).getAccessToken();
        String host = Config.getInstance().getDropboxHost();
        if (host.equals(DbxHost.DEFAULT.getApi())) {
            return new DbxClientV2(DbxRequestConfig.newBuilder("CallRecorder").build(), accessToken);
        }
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("CallRecorder")
                .withHttpRequestor(new PlainHttpRequestor())
                .build();
        return new DbxClientV2(requestConfig, accessToken, new DbxHost(host, host, host, host));
    }

    /**
     * The SDK writes every address as https; this sends it as http instead.
     */
    private static class PlainHttpRequestor extends StandardHttpRequestor {
        PlainHttpRequestor() {
            super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        }

        @Override
        protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
            return super.prepRequest(url.replaceFirst("^https://", "http://"), headers, streaming);
        }
    }
}
