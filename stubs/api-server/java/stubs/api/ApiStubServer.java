/*
 * Stand-in for the platform's REST API (ns-api), which cannot be had here. A small HTTPS server on
 * localhost that answers the app's calls (OAuth2 token endpoint, the JWT call, the ns-api objects)
 * from in-memory state seeded from stubs/api-server/data.json. Not part of the app.
 */
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS front of the API stand-in: TLS from a PKCS12 keystore (system properties
 * {@code api.keystore} and {@code api.keystore.password}), request parsing (query string, form
 * body and multipart, merged) and routing to {@link NsApi}. Each request is logged to stderr.
 */
public final class ApiStubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)");

    private final HttpsServer server;
    private final ExecutorService pool;
    private final NsApi api;

    private ApiStubServer(HttpsServer server, ExecutorService pool, NsApi api) {
        this.server = server;
        this.pool = pool;
        this.api = api;
    }

    /** Starts the server on localhost; port 0 picks a free port. */
    public static ApiStubServer start(int port) throws IOException {
        NsApi api = new NsApi(loadData());
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ApiStubServer stub = new ApiStubServer(http, Executors.newCachedThreadPool(), api);
        http.createContext("/", stub::handle);
        http.setExecutor(stub.pool);
        http.start();
        System.err.println("[api-stub] listening on https://localhost:" + stub.getPort() + "/ns-api/");
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Mails recorded by {@code email/create} (recipient, subject, template, body …). */
    public List<JsonObject> getEmails() {
        return api.emails();
    }

    public static void main(String[] args) throws Exception {
        ApiStubServer stub = start(Integer.getInteger("api.port", 8443));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("api.keystore");
        if (path == null || path.isEmpty()) {
            throw new IOException("system property api.keystore (PKCS12 file) is not set");
        }
        char[] password = System.getProperty("api.keystore.password", "").toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load keystore " + path, e);
        }
    }

    /** Data file: property {@code api.data}, else stubs/api-server/data.json, else data.json on the classpath. */
    private static JsonObject loadData() throws IOException {
        String prop = System.getProperty("api.data");
        Path file = Path.of(prop != null ? prop : "stubs/api-server/data.json");
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        }
        InputStream in = ApiStubServer.class.getResourceAsStream("/data.json");
        if (in == null) {
            throw new IOException("data file not found: " + file.toAbsolutePath());
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Request req = null;
        try {
            req = read(ex);
            reply = route(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "server_error", String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        String what = req == null ? "" : req.param("object") + "/" + req.param("action");
        System.err.println("[api-stub] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + ("/".equals(what) ? "" : " " + what) + " -> " + reply.code);
    }

    private Reply route(Request req) {
        String path = req.path.replaceAll("/+", "/");
        if (path.matches(".*/oauth2/token/?")) {
            return api.token(req);
        }
        if (path.matches(".*/oauth2/netsapiensJs/?")) {
            return api.jwt(req);
        }
        if (path.startsWith("/media/")) {
            return api.media(path.substring(7));
        }
        if (path.matches("/ns-api/?")) {
            return api.call(req);
        }
        return Reply.error(404, "not_found", path);
    }

    private static Request read(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.path = ex.getRequestURI().getPath();
        req.host = ex.getRequestHeaders().getFirst("Host");
        req.authorization = ex.getRequestHeaders().getFirst("Authorization");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = type == null ? null : BOUNDARY.matcher(type);
        if (boundary != null && type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            parseMultipart(body, boundary.group(1), req);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Callers often send values unencoded, so a malformed escape keeps the raw text. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return s.trim();
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request req) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            Matcher name = PART_NAME.matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                Matcher ct = PART_TYPE.matcher(head);
                req.files.put(name.group(1), bytes);
                req.fileTypes.put(name.group(1), ct.find() ? ct.group(1).trim() : "application/octet-stream");
            } else {
                req.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8).trim());
            }
        }
    }

    /** One parsed request: merged parameters, uploaded files and the headers the API needs. */
    static final class Request {
        String path;
        String host;
        String authorization;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileTypes = new HashMap<>();

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** A response: status, body, content type and extra headers. */
    static final class Reply {
        final int code;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Reply json(int code, JsonElement body) {
            return new Reply(code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
        }

        static Reply error(int code, String error, String description) {
            JsonObject o = new JsonObject();
            o.addProperty("error", error);
            o.addProperty("error_description", description);
            return json(code, o);
        }
    }
}
