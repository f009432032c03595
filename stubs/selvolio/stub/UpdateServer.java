/*
 * Stand-in for the hybrid framework's update server, which cannot be had here. It answers what the
 * framework asks (InAppUpdate, RefreshUpdateTask, WebSquareInAppUpdateHandler, the engine, custom-update,
 * image and direct-download tasks), each answer computed from the folder of content it serves.
 *
 *   POST /selvolio        {"method":"hybridconfig"}     refused: no licence is held here (errorMsg)
 *                         {"method":"iauinfo"}          refresh hash table ("/path,sha1" lines) and the
 *                                                       security rule table, as the request's flags ask
 *                         {"method":"refreshzipstream"} zip of the table's files, for the table's hash
 *   POST /hybridResource/refresh.jsp  the refresh hash table as text (for a server type other than selvolio)
 *   POST /inAppUpdate.wq  app-ID error when the settings name another app ID; otherwise the blank answer
 *                         that tells the engine licence is not valid (no licence is held here)
 *   GET  /any/file        the folder's files, with ETag; If-None-Match with that ETag gives 304;
 *                         /x.zip for a folder x gives x zipped; /refreshzip/HASH.zip the refresh zip
 *   anything else         404 (what it does not hold), 400 (a body it cannot read), 405 (other verbs)
 *
 * Optional settings in the folder's .server.properties (files and folders starting with "." are not
 * served): appId, securityPolicyFilter (";"-separated endings), securityPolicyRuleTable
 * (";"-separated type:location, in order). Folder hybridEngine/ holds the engine (VERSION_hybrid_android),
 * the custom update and the engine scripts; it is served but not listed in the refresh table.
 *
 * Plain JDK only: java stubs/selvolio/stub/UpdateServer.java [port] [content folder]
 */
package selvolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_CONTENT = "stubs/selvolio/content";
    static final String ENGINE_FOLDER = "hybridEngine";
    static final String ENGINE_SUFFIX = "_hybrid_android";
    // HybridConfig.RefreshUpdateURL: asked instead of iauinfo when the server type is not "selvolio"
    static final String REFRESH_URL = "/hybridResource/refresh.jsp";

    private static final long ZIP_TIME = 315532800000L; // 1980-01-01, the earliest time a zip entry holds

    private static HttpServer server;
    private static ExecutorService executor;
    private static Path content;

    private UpdateServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : DEFAULT_CONTENT);
        int bound = start(port, folder);
        System.out.println("update server stand-in on http://127.0.0.1:" + bound + "/ serving " + folder.getAbsolutePath());
    }

    /** Starts serving the folder on 127.0.0.1 (port 0 takes a free one); returns the port. */
    public static synchronized int start(int port, File folder) throws IOException {
        stop();
        if (!folder.isDirectory()) throw new FileNotFoundException("no content folder " + folder);
        content = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", UpdateServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String verb = exchange.getRequestMethod();
            if ("POST".equals(verb) && "/selvolio".equals(path)) selvolio(exchange);
            else if ("POST".equals(verb) && "/inAppUpdate.wq".equals(path)) checkInAppUpdate(exchange);
            else if ("POST".equals(verb) && REFRESH_URL.equals(path)) plainRefreshTable(exchange);
            else if ("GET".equals(verb)) get(exchange, path);
            else send(exchange, 405, "text/plain", bytes("method not allowed"));
        } catch (IllegalArgumentException bad) {
            send(exchange, 400, "text/plain", bytes("bad request: " + bad.getMessage()));
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---- POST /selvolio

    private static void selvolio(HttpExchange exchange) throws IOException {
        Map<String, Object> request = Json.object(body(exchange));
        String method = String.valueOf(request.get("method"));
        switch (method) {
            case "hybridconfig": {
                // The server-side licence check: InAppUpdate shows its invalid-licence dialog on errorMsg.
                Map<String, Object> refusal = new LinkedHashMap<>();
                refusal.put("appID", request.get("appID"));
                refusal.put("errorMsg", "invalid licence: this stand-in server holds no licence");
                send(exchange, 200, "application/json", bytes(Json.write(List.of(refusal))));
                break;
            }
            case "iauinfo": {
                List<Object> answer = new ArrayList<>();
                if (Boolean.TRUE.equals(request.get("refreshUpdate"))) {
                    String table = refreshTable();
                    Map<String, Object> refresh = new LinkedHashMap<>();
                    refresh.put("refreshUpdateHashTable", table);
                    refresh.put("refreshUpdateZipResourcePath", table.isEmpty() ? "" : "/refreshzip/" + sha1Hex(bytes(table)) + ".zip");
                    answer.add(refresh);
                }
                if (Boolean.TRUE.equals(request.get("securityPolicy"))) answer.add(securityRules());
                send(exchange, 200, "application/json", bytes(Json.write(answer)));
                break;
            }
            case "refreshzipstream":
                sendRefreshZip(exchange, String.valueOf(request.get("ziphash")));
                break;
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    // The same table as plain text, the zip's path in the zipResourcePath header.
    private static void plainRefreshTable(HttpExchange exchange) throws IOException {
        String table = refreshTable();
        if (!table.isEmpty()) exchange.getResponseHeaders().set("zipResourcePath", "/refreshzip/" + sha1Hex(bytes(table)) + ".zip");
        send(exchange, 200, "text/plain; charset=utf-8", bytes(table));
    }

    /** One "/path,sha1" line per served file outside hybridEngine/, sorted, joined by "\n". */
    static String refreshTable() throws IOException {
        StringBuilder table = new StringBuilder();
        for (String file : refreshFiles()) {
            if (table.length() > 0) table.append('\n');
            table.append('/').append(file).append(',').append(sha1Hex(Files.readAllBytes(content.resolve(file))));
        }
        return table.toString();
    }

    private static List<String> refreshFiles() throws IOException {
        return listFiles(content).stream().filter(f -> !f.startsWith(ENGINE_FOLDER + "/")).collect(Collectors.toList());
    }

    private static void sendRefreshZip(HttpExchange exchange, String hash) throws IOException {
        String table = refreshTable();
        if (table.isEmpty() || !sha1Hex(bytes(table)).equals(hash)) {
            send(exchange, 404, "text/plain", bytes("no refresh zip for hash " + hash));
            return;
        }
        send(exchange, 200, "application/zip", zip(content, refreshFiles()));
    }

    private static Map<String, Object> securityRules() throws IOException {
        Properties settings = settings();
        List<Object> rules = new ArrayList<>();
        for (String rule : settings.getProperty("securityPolicyRuleTable", "").split(";")) {
            int colon = rule.indexOf(':');
            if (colon < 0) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("type", rule.substring(0, colon).trim());
            row.put("location", rule.substring(colon + 1).trim());
            rules.add(row);
        }
        Map<String, Object> security = new LinkedHashMap<>();
        security.put("securityPolicyFilter", settings.getProperty("securityPolicyFilter", "").trim());
        security.put("securityPolicyRuleTable", rules);
        return security;
    }

    // ---- POST /inAppUpdate.wq

    private static void checkInAppUpdate(HttpExchange exchange) throws IOException {
        Map<String, Object> request = Json.object(body(exchange));
        String appId = settings().getProperty("appId", "").trim();
        if (!appId.isEmpty() && !appId.equals(request.get("appid"))) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("timestamp", now());
            error.put("appid", request.get("appid"));
            error.put("method", request.get("method"));
            error.put("status", "fail");
            error.put("description", "App ID " + request.get("appid") + " is not the one this server serves");
            send(exchange, 200, "application/json", bytes(Json.write(error)));
            return;
        }
        // The engine licence check (WebSquareInAppUpdateHandler reads a blank answer as F007): no licence is held here.
        send(exchange, 200, "application/json", new byte[0]);
    }

    /**
     * The [header, body] answer to a checkInAppUpdate request that a server holding a licence would send,
     * computed from the content: the newest hybridEngine/VERSION_hybrid_android engine against the request's
     * engineVersion, and the served files newer than the request's patchNumber. This stand-in never sends it
     * (it refuses the licence); tests set the framework's state from it to begin behind that check.
     */
    public static synchronized String inAppUpdateAnswer(String requestJson) throws IOException {
        if (server == null) throw new IllegalStateException("not started");
        Map<String, Object> request = Json.object(requestJson);
        String engine = newestEngine();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("timestamp", now());
        header.put("appid", request.get("appid"));
        header.put("engineStatus", engine == null ? "none" : engine.equals(request.get("engineVersion")) ? "same" : "update");
        header.put("method", request.get("method"));
        header.put("engineURL", engine == null ? "" : "http://127.0.0.1:" + server.getAddress().getPort()
                + "/" + ENGINE_FOLDER + "/" + engine + ENGINE_SUFFIX + ".zip");

        String since = String.valueOf(request.getOrDefault("patchNumber", ""));
        SimpleDateFormat minutes = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
        List<Object> patches = new ArrayList<>();
        for (String file : refreshFiles()) {
            Path path = content.resolve(file);
            String number = minutes.format(new Date(Files.getLastModifiedTime(path).toMillis()));
            if (number.compareTo(since) <= 0) continue;
            int slash = file.lastIndexOf('/');
            Map<String, Object> patch = new LinkedHashMap<>();
            patch.put("timestamp", number);
            patch.put("basephase", since);
            patch.put("path", "/" + file.substring(0, slash + 1));
            patch.put("patchnumber", number);
            patch.put("filename", file.substring(slash + 1));
            patch.put("version", sha1Hex(Files.readAllBytes(path)));
            patch.put("size", String.valueOf(Files.size(path)));
            patches.add(patch);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("count", patches.size());
        body.put("patchFiles", patches);
        if (Boolean.TRUE.equals(request.get("securityPolicy"))) body.put("securityRuleTable", Json.write(securityRules()));
        return Json.write(List.of(header, body));
    }

    /** The newest VERSION of hybridEngine/VERSION_hybrid_android(.zip), or null when there is none. */
    static String newestEngine() throws IOException {
        Path folder = content.resolve(ENGINE_FOLDER);
        if (!Files.isDirectory(folder)) return null;
        String newest = null;
        try (Stream<Path> entries = Files.list(folder)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString().replaceFirst("\\.zip$", "");
                if (!name.endsWith(ENGINE_SUFFIX) || name.startsWith(".")) continue;
                String version = name.substring(0, name.length() - ENGINE_SUFFIX.length());
                if (newest == null || compareEngines(version, newest) > 0) newest = version;
            }
        }
        return newest;
    }

    // Versions look like PREFIX_SMALL.BIG (e.g. 5.0_1.2001), compared field by field as the app does.
    private static int compareEngines(String a, String b) {
        try {
            String[] x = a.split("_")[1].split("\\."), y = b.split("_")[1].split("\\.");
            int c = Float.compare(Float.parseFloat(a.split("_")[0]), Float.parseFloat(b.split("_")[0]));
            if (c == 0) c = Integer.compare(Integer.parseInt(x[0]), Integer.parseInt(y[0]));
            if (c == 0) c = Integer.compare(Integer.parseInt(x[1].substring(0, 4)), Integer.parseInt(y[1].substring(0, 4)));
            return c;
        } catch (RuntimeException unparsable) {
            return a.compareTo(b);
        }
    }

    // ---- GET

    private static void get(HttpExchange exchange, String path) throws IOException {
        byte[] data = null;
        if (path.startsWith("/refreshzip/") && path.endsWith(".zip")) {
            sendRefreshZip(exchange, path.substring("/refreshzip/".length(), path.length() - ".zip".length()));
            return;
        }
        Path file = resolve(path);
        if (file != null && Files.isRegularFile(file)) {
            data = Files.readAllBytes(file);
        } else if (path.endsWith(".zip")) {
            Path folder = resolve(path.substring(0, path.length() - ".zip".length()));
            if (folder != null && Files.isDirectory(folder)) data = zip(folder, listFiles(folder));
        }
        if (data == null) {
            send(exchange, 404, "text/plain", bytes("not found: " + path));
            return;
        }
        String etag = "\"" + sha1Hex(data) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                if (tag.trim().equals(etag) || tag.trim().equals("*")) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            }
        }
        send(exchange, 200, contentType(path), data);
    }

    /** The file under the content folder for a request path, or null for a hidden or escaping one. */
    private static Path resolve(String path) {
        Path file = content;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.startsWith(".")) return null;
            file = file.resolve(segment);
        }
        return file.normalize().startsWith(content) ? file : null;
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "js": case "wq": return "application/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json";
            case "xml": return "text/xml; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "ttf": return "font/ttf";
            case "woff": return "font/woff";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    // ---- helpers

    /** Regular files under the folder as sorted "/"-joined relative paths, none hidden. */
    private static List<String> listFiles(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile)
                    .map(p -> folder.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(rel -> Stream.of(rel.split("/")).noneMatch(s -> s.startsWith(".")))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /** The files zipped under their relative names; the same contents give the same bytes (so the same ETag). */
    private static byte[] zip(Path folder, List<String> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String file : files) {
                Path path = folder.resolve(file);
                ZipEntry entry = new ZipEntry(file);
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        Path file = content.resolve(".server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
        }
        return settings;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT).format(new Date());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String sha1Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Just enough JSON for these requests and answers: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (!(value instanceof Map) || json.at != text.length()) throw new IllegalArgumentException("not a JSON object");
            return (Map<String, Object>) value;
        }

        private Object value() {
            space();
            if (at >= text.length()) throw new IllegalArgumentException("JSON ends early");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (peek('}')) return map;
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (peek(']')) return list;
                do list.add(value()); while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            try {
                return Double.valueOf(text.substring(start, at));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
        }

        private String string() {
            if (at >= text.length() || text.charAt(at) != '"') throw new IllegalArgumentException("string expected at " + at);
            StringBuilder out = new StringBuilder();
            for (at++; at < text.length(); at++) {
                char c = text.charAt(at);
                if (c == '"') {
                    at++;
                    return out.toString();
                }
                if (c == '\\') {
                    char e = text.charAt(++at);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean peek(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("'" + c + "' expected at " + at);
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof Boolean || value instanceof Integer) return value.toString();
            if (value instanceof Map) {
                return ((Map<?, ?>) value).entrySet().stream()
                        .map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (value instanceof List) {
                return ((List<?>) value).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c == '\n') out.append("\\n");
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
    }
}
