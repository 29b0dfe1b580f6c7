// Stand-in for the app's remote admin/config server, for local runs and tests on 127.0.0.1 only.
// It checks the JAAuth signature that com.quavaren.volley.AuthRequest puts on each request, serves
// the config JSON from stubs/data/config.json ("{{base}}" becomes baseUrl()) and any other file
// under stubs/data at /data/<name>. Add more endpoints with route(prefix, handler).
package com.quavaren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** Must match the string resource "path" appended to "admin_url". */
    public static final String CONFIG_PATH = "/api/v1/config";
    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] t = {"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "json", "application/json", "xml", "text/xml", "rss", "application/rss+xml", "html", "text/html",
                "txt", "text/plain", "mp3", "audio/mpeg", "aac", "audio/aac", "m4a", "audio/mp4",
                "pls", "audio/x-scpls", "m3u", "audio/x-mpegurl", "m3u8", "application/vnd.apple.mpegurl"};
        for (int i = 0; i < t.length; i += 2) TYPES.put(t[i], t[i + 1]);
    }

    private final HttpServer _server;
    private final ExecutorService _pool = Executors.newCachedThreadPool();
    private final String _accessKey, _secretKey;
    public final File dataDir = new File(System.getProperty("stubserver.data", "stubs/data")).getAbsoluteFile();

    public StubServer(int port, String accessKey, String secretKey) {
        _accessKey = accessKey;
        _secretKey = secretKey;
        try {
            _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        _server.setExecutor(_pool);
        route(CONFIG_PATH, signed(ex -> send(ex, 200, "application/json", dataText("config.json").getBytes(StandardCharsets.UTF_8))));
        route("/data/", this::serveData);
        SocialRoutes.install(this);
        RegistrationRoutes.install(this);
        JacapushRoutes.install(this);
        FeedRoutes.install(this);
        ToolRoutes.install(this);
        MediaRoutes.install(this);
        PodcastRoutes.install(this);
        PlayerRoutes.install(this);
        PrerollRoutes.install(this);
        TritonRoutes.install(this);
    }

    /** Sends requests whose path starts with prefix to handler; the longest matching prefix wins. */
    public final StubServer route(String prefix, HttpHandler handler) {
        _server.createContext(prefix, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                try { send(ex, 500, "application/json", "{\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8)); }
                catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        return this;
    }

    /** Wraps handler so it runs only for requests with a valid JAAuth header, else answers 401. */
    public final HttpHandler signed(HttpHandler handler) {
        return ex -> {
            String error = checkAuth(ex);
            if (error == null) handler.handle(ex);
            else send(ex, 401, "application/json", ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8));
        };
    }

    private String checkAuth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("JAAuth ")) return "missing JAAuth authorization";
        Map<String, String> f = new HashMap<>();
        for (Matcher m = AUTH_FIELD.matcher(header); m.find(); ) f.put(m.group(1), m.group(2));
        if (!_accessKey.equals(f.get("client_id"))) return "unknown client_id";
        if (f.get("device_id") == null || f.get("bodyhash") == null || f.get("mac") == null) return "incomplete authorization";
        String host = ex.getRequestHeaders().getFirst("Host"), port = String.valueOf(getPort());
        if (host == null) host = "";
        int colon = host.lastIndexOf(':');
        if (colon > host.lastIndexOf(']')) {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }
        String query = ex.getRequestURI().getRawQuery();
        String text = f.get("client_id") + "\n" + f.get("device_id") + "\n" + ex.getRequestMethod() + "\n"
                + ex.getRequestURI().getRawPath() + (query != null ? "?" + query : "") + "\n"
                + host.toLowerCase(Locale.US) + "\n" + port + "\n" + f.get("bodyhash") + "\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(_secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(f.get("mac"))) ? null : "bad mac";
        } catch (IllegalArgumentException e) {
            return "bad mac";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveData(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/data/".length());
        File file = new File(dataDir, name).getCanonicalFile();
        if (!file.toPath().startsWith(dataDir.getCanonicalFile().toPath()) || !file.isFile()) {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(file.toPath()));
    }

    /** Answers with the whole body (no body for HEAD). */
    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public void start() { _server.start(); }

    public void stop() {
        _server.stop(0);
        _pool.shutdownNow();
    }

    public int getPort() { return _server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    /** A data file's text, with "{{base}}" replaced by the server's base URL. */
    public String dataText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).replace("{{base}}", baseUrl());
    }

    /** Usage: StubServer [port=8765] [accessKey] [secretKey]; runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "wallaby-local-key", args.length > 2 ? args[2] : "wallaby-local-secret");
        s.start();
        System.out.println("StubServer at " + s.baseUrl() + " serving " + s.dataDir);
        Thread.currentThread().join();
    }
}
