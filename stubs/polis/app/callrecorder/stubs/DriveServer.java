// Stands in for the Google Drive v3 server (the client's Drive.DEFAULT_ROOT_URL), which no registry
// serves and tests cannot reach. It answers what DriveHelper asks through the
// google-api-services-drive client: listing files by query, creating a folder and uploading a file
// (the client's resumable upload) into a folder. It keeps everything in the folder it is given,
// <id>.json holding a file's metadata and <id>.data its content, and answers from there.
// Start: mvn -q compile exec:java -Dexec.mainClass=polis.app.callrecorder.stubs.DriveServer
// -Dexec.args=drive-data; it prints its root URL, the Drive server address to set in Config.
package polis.app.callrecorder.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/**
 * A Drive v3 server on 127.0.0.1 at a free port. Requests are handled one at a time, on the
 * server's own thread.
 */
public class DriveServer {

    /** The fields of a file in an answer when the request names none. */
    private static final String DEFAULT_FIELDS = "kind,id,name,mimeType,parents";

    private final File dir;
    /** Resumable uploads begun and not yet finished, by upload id. */
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;

    public DriveServer(File dir) {
        this.dir = dir;
    }

    public void start() throws IOException {
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The root URL for Drive.Builder.setRootUrl, ending in "/".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DriveServer driveServer = new DriveServer(new File(args.length > 0 ? args[0] : "drive-server"));
        driveServer.start();
        System.out.println(driveServer.getUrl());
    }

    /**
     * No Authorization header is checked, so any token passes, where Drive answers 401 to one it
     * cannot verify.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseParams(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, params);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                send(exchange, 200, select(store(readJson(exchange), null, null), params.get("fields")));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")
                    && "resumable".equals(params.get("uploadType"))) {
                beginUpload(exchange, params);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")
                    && uploads.containsKey(params.get("upload_id"))) {
                continueUpload(exchange, params.get("upload_id"));
            } else {
                // Every other call, such as files.get, update, delete or a multipart upload, gets
                // 404 here, though Drive serves them.
                sendError(exchange, 404, "Not Found: " + method + " " + path);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | JsonParseException e) {
            sendError(exchange, 400, "Invalid Value: " + e.getMessage());
        }
    }

    /**
     * GET drive/v3/files?q=...: the files that match the query, oldest first.
     */
    private void list(HttpExchange exchange, Map<String, String> params) throws IOException {
        Predicate<JsonObject> query = parseQuery(params.get("q"));
        List<JsonObject> found = new ArrayList<>();
        for (File metadataFile : dir.listFiles((d, name) -> name.endsWith(".json"))) {
            JsonObject file = readJson(metadataFile);
            if (query.test(file)) {
                found.add(file);
            }
        }
        found.sort(Comparator.comparing(file -> Instant.parse(file.get("createdTime").getAsString())));
        JsonArray files = new JsonArray();
        for (JsonObject file : found) {
            // The fields parameter is not applied to lists: each file comes with the default
            // fields, where Drive returns just those named in files(...).
            files.add(select(file, null));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.addProperty("incompleteSearch", false);
        answer.add("files", files);
        send(exchange, 200, answer);
    }

    /**
     * POST upload/drive/v3/files?uploadType=resumable: the body is the new file's metadata. The
     * answer's Location is where the content is then PUT.
     */
    private void beginUpload(HttpExchange exchange, Map<String, String> params) throws IOException {
        Upload upload = new Upload();
        upload.metadata = readJson(exchange);
        upload.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        upload.fields = params.get("fields");
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        // Sessions stay open until finished, with no expiry, where Drive drops an unfinished
        // resumable session after a week.
        uploads.put(uploadId, upload);
        exchange.getResponseHeaders().set("Location",
                getUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /**
     * PUT to the upload's Location: a chunk of the content, with the total size after the "/" of
     * its Content-Range ("bytes 0-99/250"). Until the whole content is there the answer is 308
     * with the Range received so far; then the file is stored.
     */
    private void continueUpload(HttpExchange exchange, String uploadId) throws IOException {
        Upload upload = uploads.get(uploadId);
        upload.content.write(readBytes(exchange));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && upload.content.size() < Long.parseLong(total)) {
            if (upload.content.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
            return;
        }
        uploads.remove(uploadId);
        JsonObject file = store(upload.metadata, upload.contentType, upload.content.toByteArray());
        send(exchange, 200, select(file, upload.fields));
    }

    /**
     * Saves a new file from the metadata sent, and its content when there is one. A file without
     * parents goes in the root folder, and one without a mime type gets the content's type.
     */
    private JsonObject store(JsonObject metadata, String contentType, byte[] content) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("name", metadata.has("name") ? metadata.get("name").getAsString() : "Untitled");
        file.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : contentType != null ? contentType : "application/octet-stream");
        JsonArray parents = new JsonArray();
        if (metadata.has("parents")) {
            // Parent ids are kept as sent, unchecked, where Drive answers 404 for a parent it does
            // not find.
            parents = metadata.get("parents").getAsJsonArray();
        } else {
            // The root is stored as the word root, where Drive lists the root folder's own id in
            // parents; 'root' in parents matches here only through this word.
            parents.add(new JsonPrimitive("root"));
        }
        file.add("parents", parents);
        file.addProperty("createdTime", Instant.now().toString());
        if (content != null) {
            Files.write(new File(dir, id + ".data").toPath(), content);
        }
        Files.write(new File(dir, id + ".json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Turns a Drive query into a test on a file's metadata. It knows the terms joined by "and":
     * name or mimeType compared with = or != to a quoted value, '<id>' in parents, and
     * trashed = true or false (nothing here is ever trashed).
     */
    private static Predicate<JsonObject> parseQuery(String q) {
        Predicate<JsonObject> query = file -> true;
        if (q == null || q.trim().isEmpty()) {
            return query;
        }
        List<String> tokens = tokenize(q);
        int i = 0;
        while (true) {
            Predicate<JsonObject> term;
            if (tokens.get(i).startsWith("'") && tokens.get(i + 1).equals("in") && tokens.get(i + 2).equals("parents")) {
                JsonPrimitive parent = new JsonPrimitive(tokens.get(i).substring(1));
                term = file -> contains(file.get("parents").getAsJsonArray(), parent);
            } else {
                String field = tokens.get(i);
                String operator = tokens.get(i + 1);
                String value = tokens.get(i + 2);
                if ((field.equals("name") || field.equals("mimeType")) && value.startsWith("'")) {
                    term = file -> value.substring(1).equals(file.get(field).getAsString());
                } else if (field.equals("trashed") && (value.equals("true") || value.equals("false"))) {
                    term = file -> value.equals("false");
                } else {
                    // Other terms, such as Drive's or, not and contains, or other fields, are a
                    // 400 here though Drive accepts them.
                    throw new IllegalArgumentException("q: " + field + " " + operator + " " + value);
                }
                if (operator.equals("!=")) {
                    term = term.negate();
                } else if (!operator.equals("=")) {
                    throw new IllegalArgumentException("q: operator " + operator);
                }
            }
            query = query.and(term);
            i += 3;
            if (i == tokens.size()) {
                return query;
            }
            if (!tokens.get(i++).equals("and")) {
                throw new IllegalArgumentException("q: expected and");
            }
        }
    }

    /**
     * Words, the operators = and !=, and quoted values, which come back as "'" and the value with
     * its \' and \\ escapes undone.
     */
    private static List<String> tokenize(String q) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder("'");
                i++;
                while (q.charAt(i) != '\'') {
                    if (q.charAt(i) == '\\') {
                        i++;
                    }
                    value.append(q.charAt(i++));
                }
                i++;
                tokens.add(value.toString());
            } else if (q.startsWith("!=", i)) {
                tokens.add("!=");
                i += 2;
            } else if (c == '=') {
                tokens.add("=");
                i++;
            } else if (Character.isLetter(c)) {
                int start = i;
                while (i < q.length() && Character.isLetter(q.charAt(i))) {
                    i++;
                }
                tokens.add(q.substring(start, i));
            } else {
                throw new IllegalArgumentException("q: unexpected " + c);
            }
        }
        return tokens;
    }

    private static boolean contains(JsonArray array, JsonElement element) {
        for (JsonElement e : array) {
            if (e.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The named fields of a file (a ","-separated list, as in the fields parameter).
     */
    private static JsonObject select(JsonObject file, String fields) {
        JsonObject answer = new JsonObject();
        // Only top-level names are matched: "*" or a nested form such as files(id) selects
        // nothing, where Drive expands them.
        for (String field : (fields != null ? fields : DEFAULT_FIELDS).split(",")) {
            if (file.has(field.trim())) {
                answer.add(field.trim(), file.get(field.trim()));
            }
        }
        return answer;
    }

    private static Map<String, String> parseParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * The request body, unzipped when the client sent it gzip-encoded (as it does with JSON).
     */
    private static byte[] readBytes(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        try (InputStream in = body) {
            return in.readAllBytes();
        }
    }

    /**
     * The request body as a JSON object; an empty body is an empty object.
     */
    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        String body = new String(readBytes(exchange), StandardCharsets.UTF_8);
        return body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
    }

    private static JsonObject readJson(File file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * An error in the form Drive answers with, which the client turns into a
     * GoogleJsonResponseException.
     */
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        // Drive's error also carries an errors list with domain and reason; this body has only
        // code and message.
        answer.add("error", error);
        send(exchange, status, answer);
    }

    /**
     * A resumable upload under way: the metadata from its start and the content received so far.
     */
    private static class Upload {
        JsonObject metadata;
        String contentType;
        String fields;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }
}
