package dropboxstandin;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Stand-in for Dropbox's server, which can't be had here, for this project's tests and local runs.
 * Given to {@code DbxRequestConfig.Builder.withHttpRequestor}, it answers the API v2 routes the
 * backup and sync tasks call through the Dropbox Core SDK (files/upload, files/download,
 * files/search_v2, files/delete_v2 and files/list_folder) in the JSON the SDK parses, from the
 * files it keeps at the top of one local folder.
 * <p>
 * Each file's metadata is worked out from the file itself: server_modified and client_modified
 * from its last-modified time, rev from that time and a CRC32 of its content, id from its
 * lower-cased name. Only the current revision of a file is kept, so "rev:&lt;rev&gt;" finds a
 * file only while that rev is its current one. Sub-folders are not held.
 */
public class DropboxServerStandIn extends HttpRequestor {

    private static final JsonFactory JSON = new JsonFactory();

    private final File folder;

    /**
     * @param folder where the files are kept; it is created if missing
     */
    public DropboxServerStandIn(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return answer(url, headers, new byte[0]);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new BufferedUploader(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new BufferedUploader(url, headers);
    }

    /**
     * Collects the request body and answers it when the SDK finishes the request.
     */
    private class BufferedUploader extends Uploader {
        private final String url;
        private final Iterable<Header> headers;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        BufferedUploader(String url, Iterable<Header> headers) {
            this.url = url;
            this.headers = headers;
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
        }

        @Override
        public Response finish() throws IOException {
            return answer(url, headers, body.toByteArray());
        }
    }

    private synchronized Response answer(String url, Iterable<Header> headers, byte[] body)
            throws IOException {
        String authorization = header(headers, "Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || authorization.substring("Bearer ".length()).trim().isEmpty()) {
            return json(401, "{\"error_summary\": \"invalid_access_token/\", "
                    + "\"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        String route = URI.create(url).getPath();
        // Content routes carry their argument in a header, RPC routes in the body.
        String arg = header(headers, "Dropbox-API-Arg");
        if (arg == null) {
            arg = new String(body, StandardCharsets.UTF_8);
        }
        switch (route) {
            case "/2/files/upload":
                return upload(stringField(arg, "path"), stringField(arg, "mode"), body);
            case "/2/files/download":
                return download(stringField(arg, "path"));
            case "/2/files/search_v2":
                return search(stringField(arg, "query"));
            case "/2/files/delete_v2":
                return delete(stringField(arg, "path"));
            case "/2/files/list_folder":
                return listFolder(stringField(arg, "path"));
            default:
                return text(400, "Route not served by the Dropbox stand-in: " + route);
        }
    }

    private Response upload(String path, String mode, byte[] content) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : "";
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            return text(400, "The Dropbox stand-in keeps files at the top level only: " + path);
        }
        File file = byName(name);
        if (file != null && !"overwrite".equals(mode)) {
            return json(409, "{\"error_summary\": \"path/conflict/file/\", \"error\": "
                    + "{\".tag\": \"path\", \"reason\": {\".tag\": \"conflict\", "
                    + "\"conflict\": {\".tag\": \"file\"}}, \"upload_session_id\": \"\"}}");
        }
        if (file == null) {
            file = new File(folder, name);
        }
        Files.write(file.toPath(), content);
        return json(200, metadata(file));
    }

    private Response download(String path) throws IOException {
        File file = resolve(path);
        if (file == null) {
            return json(409, "{\"error_summary\": \"path/not_found/\", "
                    + "\"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
        }
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
        // The SDK looks this header up by its lower-case name.
        headers.put("dropbox-api-result", Collections.singletonList(metadata(file)));
        return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())),
                headers);
    }

    /**
     * Matches files whose name contains the query, ignoring case; an exact name comes first.
     */
    private Response search(String query) throws IOException {
        String wanted = query.toLowerCase(Locale.ROOT);
        List<File> found = new ArrayList<>();
        for (File file : files()) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.equals(wanted)) {
                found.add(0, file);
            } else if (name.contains(wanted)) {
                found.add(file);
            }
        }
        StringBuilder matches = new StringBuilder();
        for (File file : found) {
            if (matches.length() > 0) {
                matches.append(',');
            }
            matches.append("{\"metadata\": {\".tag\": \"metadata\", \"metadata\": ")
                    .append(metadata(file)).append("}}");
        }
        return json(200, "{\"matches\": [" + matches + "], \"has_more\": false}");
    }

    private Response delete(String path) throws IOException {
        File file = resolve(path);
        if (file == null) {
            return json(409, "{\"error_summary\": \"path_lookup/not_found/\", \"error\": "
                    + "{\".tag\": \"path_lookup\", \"path_lookup\": {\".tag\": \"not_found\"}}}");
        }
        String metadata = metadata(file);
        if (!file.delete()) {
            throw new IOException("Could not delete " + file);
        }
        return json(200, "{\"metadata\": " + metadata + "}");
    }

    /**
     * Only the top level ("") can be listed, since that is the only folder kept.
     */
    private Response listFolder(String path) throws IOException {
        if (!"".equals(path)) {
            return json(409, "{\"error_summary\": \"path/not_found/\", "
                    + "\"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
        }
        StringBuilder entries = new StringBuilder();
        for (File file : files()) {
            if (entries.length() > 0) {
                entries.append(',');
            }
            entries.append(metadata(file));
        }
        return json(200, "{\"entries\": [" + entries + "], \"cursor\": \"0\", \"has_more\": false}");
    }

    /**
     * Finds the file a "/name", "id:..." or "rev:..." argument names, or null.
     */
    private File resolve(String path) throws IOException {
        if (path.startsWith("/")) {
            return path.indexOf('/', 1) < 0 ? byName(path.substring(1)) : null;
        }
        for (File file : files()) {
            if (path.equals(id(file)) || path.equals("rev:" + rev(file))) {
                return file;
            }
        }
        return null;
    }

    private File byName(String name) {
        for (File file : files()) {
            if (file.getName().equalsIgnoreCase(name)) {
                return file;
            }
        }
        return null;
    }

    /**
     * The files kept, sorted by name.
     */
    private List<File> files() {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private String id(File file) {
        StringBuilder id = new StringBuilder("id:");
        for (byte b : file.getName().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    /**
     * Changes whenever the file's content or last-modified time changes.
     */
    private String rev(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return String.format("%012x%08x", file.lastModified(), crc.getValue());
    }

    private String metadata(File file) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(file.lastModified()));
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        // Non-ASCII is escaped so the JSON can also travel in an HTTP header.
        g.setHighestNonEscapedChar(127);
        g.writeStartObject();
        g.writeStringField(".tag", "file");
        g.writeStringField("name", file.getName());
        g.writeStringField("path_lower", "/" + file.getName().toLowerCase(Locale.ROOT));
        g.writeStringField("path_display", "/" + file.getName());
        g.writeStringField("id", id(file));
        g.writeStringField("client_modified", modified);
        g.writeStringField("server_modified", modified);
        g.writeStringField("rev", rev(file));
        g.writeNumberField("size", file.length());
        g.writeEndObject();
        g.close();
        return out.toString();
    }

    /**
     * The top-level string field of a JSON object, or null if it is missing or not a string.
     */
    private static String stringField(String json, String name) throws IOException {
        JsonParser p = JSON.createParser(json);
        if (p.nextToken() == JsonToken.START_OBJECT) {
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                JsonToken value = p.nextToken();
                if (field.equals(name) && value == JsonToken.VALUE_STRING) {
                    return p.getText();
                }
                p.skipChildren();
            }
        }
        return null;
    }

    private static String header(Iterable<Header> headers, String key) {
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase(key)) {
                return header.getValue();
            }
        }
        return null;
    }

    private static Response json(int status, String body) {
        return respond(status, "application/json", body);
    }

    private static Response text(int status, String body) {
        return respond(status, "text/plain; charset=utf-8", body);
    }

    private static Response respond(int status, String contentType, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList(contentType));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                headers);
    }
}
