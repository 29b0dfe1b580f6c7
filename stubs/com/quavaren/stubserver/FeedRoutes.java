// Stand-in for the feed and media hosts that the sample RSS features name: serves the files under
// stubs/data/feeds at /feeds/<name>; in feeds (.rss, .xml) "{{base}}" becomes the server's base URL.
// Media answer byte ranges, as players ask for them. setOffline(true) drops every /feeds/
// connection unanswered, as a lost network does.
package com.quavaren.stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds the handler routed at /feeds/. A name that resolves outside the feeds folder, or to no
 * file, gets 404, and feeds go out whole. Other files honour one "bytes=from-to" range that starts
 * inside the file; otherwise they go out whole with 200.
 */
public final class FeedRoutes {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static volatile boolean _offline;

    private FeedRoutes() {
    }

    public static void setOffline(boolean offline) {
        _offline = offline;
    }

    static void install(StubServer server) {
        server.route("/feeds/", ex -> {
            if (_offline) return;
            String name = ex.getRequestURI().getPath().substring("/feeds/".length());
            File dir = new File(server.dataDir, "feeds").getCanonicalFile();
            File file = new File(dir, name).getCanonicalFile();
            if (!file.toPath().startsWith(dir.toPath()) || !file.isFile()) {
                StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String ext = name.substring(name.lastIndexOf('.') + 1);
            if (ext.equals("rss") || ext.equals("xml")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", server.baseUrl()).getBytes(StandardCharsets.UTF_8);
                StubServer.send(ex, 200, "application/rss+xml; charset=utf-8", body);
                return;
            }
            String type = ext.equals("mp4") ? "video/mp4" : ext.equals("mp3") ? "audio/mpeg" : ext.equals("png") ? "image/png"
                    : ext.equals("js") ? "text/javascript" : "application/octet-stream";
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range != null ? RANGE.matcher(range) : null;
            if (m != null && m.matches() && Integer.parseInt(m.group(1)) < body.length) {
                int from = Integer.parseInt(m.group(1));
                int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                StubServer.send(ex, 206, type, Arrays.copyOfRange(body, from, to + 1));
            } else {
                StubServer.send(ex, 200, type, body);
            }
        });
    }
}
