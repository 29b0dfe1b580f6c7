// Stand-in for the station's streaming servers (Shoutcast/Icecast style): a live MP3 stream that
// loops stubs/data/tone.mp3 at about its bitrate, with ICY metadata blocks whose StreamTitle
// changes on each loop (the next line of stubs/data/stream_titles.txt, a title or a DFP slot tag),
// and .pls/.m3u playlists that point at it.
package com.quavaren.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class MediaRoutes {
    /** Audio bytes between two metadata blocks. */
    static final int META_INT = 8192;
    /** Bytes sent at once before the stream is paced, so a player can start at once. */
    static final int BURST = 24 * 1024;
    /** The stream's bitrate in bytes per second (32 kbit/s). */
    static final int BYTES_PER_SECOND = 4000;

    private MediaRoutes() {
    }

    static void install(StubServer server) {
        server.route("/stream/live", ex -> live(server, ex));
        server.route("/stream/station.pls", ex -> StubServer.send(ex, 200, "audio/x-scpls",
                ("[playlist]\nNumberOfEntries=2\nFile1=" + server.baseUrl() + "stream/offline\nTitle1=Offline\n"
                        + "File2=" + server.baseUrl() + "stream/live\nTitle2=Live\nVersion=2\n").getBytes(StandardCharsets.UTF_8)));
        // Served as plain text, so the player must tell the format by the .m3u extension.
        server.route("/stream/station.m3u", ex -> StubServer.send(ex, 200, "text/plain",
                ("#EXTM3U\n#EXTINF:-1,Live\n" + server.baseUrl() + "stream/live\n").getBytes(StandardCharsets.UTF_8)));
        server.route("/stream/offline", ex -> StubServer.send(ex, 404, "text/plain", new byte[0]));
    }

    private static void live(StubServer server, HttpExchange ex) throws IOException {
        byte[] audio = Files.readAllBytes(new File(server.dataDir, "tone.mp3").toPath());
        String[] titles = server.dataText("stream_titles.txt").split("\n");
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Wallaby Test FM");
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        ex.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        long sent = 0;
        int untilMeta = META_INT;
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                int at = (int) (sent % audio.length);
                int n = Math.min(audio.length - at, icy ? untilMeta : 1024);
                n = Math.min(n, 1024);
                out.write(audio, at, n);
                sent += n;
                untilMeta -= n;
                if (icy && untilMeta == 0) {
                    out.write(metadata(titles[(int) ((sent / audio.length) % titles.length)]));
                    untilMeta = META_INT;
                }
                out.flush();
                long due = start + (sent - BURST) * 1000 / BYTES_PER_SECOND;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
            // The player went away.
        }
    }

    /** One ICY metadata block: a length byte (in 16-byte units), then the text padded with zeros. */
    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
