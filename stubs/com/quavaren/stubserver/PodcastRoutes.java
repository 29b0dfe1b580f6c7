// Stand-in for a podcast host: serves stubs/data/podcasts at /podcasts/<name>, the feed (.rss, with
// "{{base}}" made the server's base URL) and its episodes (.mp3, with Content-Length and byte
// ranges). setEpisodeDelay(ms) pauses after each 1 KB of an episode, so a download can be watched
// and canceled midway.
package com.quavaren.stubserver;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PodcastRoutes {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static volatile long _episodeDelay;

    private PodcastRoutes() {
    }

    public static void setEpisodeDelay(long millis) {
        _episodeDelay = millis;
    }

    static void install(StubServer server) {
        server.route("/podcasts/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/podcasts/".length());
            File dir = new File(server.dataDir, "podcasts").getCanonicalFile();
            File file = new File(dir, name).getCanonicalFile();
            if (!file.toPath().startsWith(dir.toPath()) || !file.isFile()) {
                StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (name.endsWith(".rss")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", server.baseUrl()).getBytes(StandardCharsets.UTF_8);
                StubServer.send(ex, 200, "application/rss+xml; charset=utf-8", body);
                return;
            }
            int from = 0;
            int to = body.length - 1;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range != null ? RANGE.matcher(range) : null;
            // A suffix range (bytes=-N), a list of ranges or a start past the end falls through to
            // the whole file with 200; HTTP range rules would have a suffix served and an
            // unsatisfiable start answered with 416.
            boolean partial = m != null && m.matches() && Integer.parseInt(m.group(1)) < body.length;
            if (partial) {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(Integer.parseInt(m.group(2)), to);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                for (int at = from; at <= to; at += 1024) {
                    out.write(body, at, Math.min(1024, to + 1 - at));
                    out.flush();
                    if (_episodeDelay > 0) Thread.sleep(_episodeDelay);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }
}
