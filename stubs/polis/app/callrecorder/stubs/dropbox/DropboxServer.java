// Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com), for the call
// the app's Dropbox upload makes. A small working server: files are kept on disk.
package polis.app.callrecorder.stubs.dropbox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answers POST /2/files/upload, the file's bytes as the body and its arguments as JSON in the
 * Dropbox-API-Arg header. The file is kept under the folder given to the server, at the
 * Dropbox path (written over an earlier one, as the app's overwrite mode asks), and the answer is
 * the file's FileMetadata JSON. It serves plain http on the loopback address at a free port;
 * getAddress() is the host to put in Config's Dropbox host setting.
 */
public class DropboxServer {

    private final HttpServer server;
    private final File folder;

    public DropboxServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any HTTP method reaches the handler in this stub, while Dropbox answers uploads only to
        // POST.
        server.createContext("/2/files/upload", this::upload);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Host and port, e.g. "127.0.0.1:40123".
     */
    public String getAddress() {
        InetSocketAddress address = server.getAddress();
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private void upload(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        // Any token after "Bearer " is accepted in this stub, whereas Dropbox rejects an unknown
        // or expired token with 401.
        if (auth == null || !auth.startsWith("Bearer ")) {
            answer(exchange, 400, "text/plain", "Error in call to API function \"files/upload\": must provide HTTP header \"Authorization\".");
            return;
        }
        String path = arg == null ? null : readPath(arg);
        if (path == null || !path.startsWith("/") || path.endsWith("/")) {
            answer(exchange, 400, "text/plain", "Error in call to API function \"files/upload\": bad \"path\" in HTTP header \"Dropbox-API-Arg\".");
            return;
        }
        File file = new File(folder, path.substring(1));
        file.getParentFile().mkdirs();
        try (InputStream in = exchange.getRequestBody()) {
            // The file is always replaced here, whatever mode, autorename or mute the arguments
            // ask for; Dropbox in its default add mode answers with a conflict error when a
            // different file already holds the path.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (JsonGenerator g = new JsonFactory().createGenerator(json)) {
            g.writeStartObject();
            g.writeStringField("name", file.getName());
            g.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
            g.writeStringField("path_display", path);
            g.writeStringField("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
            // Both times are the moment of upload in this stub, while Dropbox keeps the
            // client_modified given in the arguments when one is sent.
            g.writeStringField("client_modified", now);
            g.writeStringField("server_modified", now);
            g.writeStringField("rev", String.format("%015x", file.lastModified()));
            g.writeNumberField("size", file.length());
            g.writeBooleanField("is_downloadable", true);
            g.writeEndObject();
        }
        answer(exchange, 200, "application/json", json.toString("UTF-8"));
    }

    /**
     * The "path" member of the Dropbox-API-Arg JSON, or null when it has none.
     */
    private static String readPath(String arg) throws IOException {
        try (JsonParser p = new JsonFactory().createParser(arg)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                p.nextToken();
                if (name.equals("path")) {
                    return p.getValueAsString();
                }
                p.skipChildren();
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts a server keeping files under the folder given as the first argument and prints its
     * address.
     */
    public static void main(String[] args) throws IOException {
        DropboxServer server = new DropboxServer(new File(args[0]));
        server.start();
        System.out.println(server.getAddress());
    }
}
