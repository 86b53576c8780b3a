// Stand-in for the app's backend server: a path-keyed store on 127.0.0.1 (JDK com.sun.net.httpserver).
package backendstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST/PUT &lt;path&gt; stores the body under the path and answers it back; GET &lt;path&gt; answers the
 * stored body or 404. POST upload stores the bytes under upload/&lt;n&gt; and answers {"url": ...}.
 */
public class BackendServer {

    private static final String UPLOAD = "upload";
    private static final Pattern LOCK_OPEN = Pattern.compile("lock/(?:id|name)/([^/]+)/open");

    private final int port;
    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private final AtomicInteger uploads = new AtomicInteger();
    private final Map<String, String> locks = new ConcurrentHashMap<>();
    private HttpServer server;

    public BackendServer() {
        this(0);
    }

    public BackendServer(int port) {
        this.port = port;
    }

    public BackendServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What is stored under the path (no leading slash), as UTF-8 text, or null. */
    public String get(String path) {
        final byte[] body = store.get(path);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** Stores a body under the path, as a POST would (for tests that give the app data to load). */
    public void put(String path, String body) {
        store.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Remote-lock keys: POST lock/id/&lt;id&gt;/open or lock/name/&lt;name&gt;/open (with a Bearer token)
     * answers this JSON ({"unlockKey", "newUnlockKey", "authKey", "deviceType"}), with newUnlockKey only when
     * the query has setUnlockKey=true.
     */
    public void registerLock(String idOrName, String json) {
        locks.put(idOrName, json);
    }

    private void handleLockOpen(HttpExchange exchange, String lock) throws IOException {
        exchange.getRequestBody().readAllBytes();
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (token.isEmpty() || "null".equals(token)) {
            answer(exchange, 401, "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String json = locks.get(lock);
        if (json == null) {
            answer(exchange, 404, ("unknown lock " + lock).getBytes(StandardCharsets.UTF_8));
            return;
        }
        final JsonObject keys = JsonParser.parseString(json).getAsJsonObject();
        if (!Arrays.asList(String.valueOf(exchange.getRequestURI().getQuery()).split("&")).contains("setUnlockKey=true")) {
            keys.remove("newUnlockKey");
        }
        answer(exchange, 200, keys.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath().substring(1);
            final String method = exchange.getRequestMethod();
            final Matcher lockOpen = LOCK_OPEN.matcher(path);
            if ("POST".equals(method) && lockOpen.matches()) {
                handleLockOpen(exchange, lockOpen.group(1));
                return;
            }
            if ("POST".equals(method) || "PUT".equals(method)) {
                final byte[] body = exchange.getRequestBody().readAllBytes();
                if (UPLOAD.equals(path)) {
                    final String key = UPLOAD + "/" + uploads.incrementAndGet();
                    store.put(key, body);
                    answer(exchange, 200, ("{\"url\": \"" + baseUrl() + key + "\"}").getBytes(StandardCharsets.UTF_8));
                } else {
                    store.put(path, body);
                    answer(exchange, 200, body);
                }
            } else if ("GET".equals(method)) {
                final byte[] body = store.get(path);
                answer(exchange, body == null ? 404 : 200, body);
            } else {
                answer(exchange, 405, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        final boolean upload = exchange.getRequestURI().getPath().startsWith("/" + UPLOAD + "/");
        exchange.getResponseHeaders().set("Content-Type", upload ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        final BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println(server.baseUrl());
    }
}
