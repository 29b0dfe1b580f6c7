/*
 * Checks that a data source made by PlaylistHttpDataSourceFactory, when opened on a playlist url,
 * yields the audio that the playlist points to rather than the playlist text. Before each test a
 * local HttpServer is started with three routes: a PLS list, an M3U with no extension whose
 * Content-Type marks it, and a short audio body. Each test reads one path to its end and compares
 * the bytes with AUDIO. The server is stopped after each test.
 */
package com.quavaren.media.exo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistHttpDataSourceTest {
    /**
     * The source reads this in 4-byte chunks, so its seven bytes take two reads (4, then 3) before
     * end of input.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7};
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. base is built from the bound port so that the
        // playlist bodies can name absolute urls on this same server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            String type = "text/plain";
            if (path.equals("/list.pls")) {
                // File1 names a path that the handler doesn't know, so it gets a 404. Only File2
                // reaches the audio, and the PLS test depends on that.
                body = ("[playlist]\nFile1=" + base + "/missing\nTitle1=x\nFile2=" + base + "/audio\n").getBytes(UTF_8);
            } else if (path.equals("/live")) {
                // no extension: the MIME type marks it as m3u
                body = ("#EXTM3U\n\n#EXTINF:-1,x\n" + base + "/audio\n").getBytes(UTF_8);
                type = "audio/x-mpegurl; charset=utf-8";
            } else if (path.equals("/audio")) {
                body = AUDIO;
                type = "audio/mpeg";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer that no body follows, which goes with the 404.
            // Otherwise the exact body length is sent.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private byte[] readAll(String path) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // A new source is made for each read, so no state carries over between tests. The OkHttp
        // factory it is given fetches each url.
        HttpDataSource source = new PlaylistHttpDataSourceFactory(client, "ua",
                new OkHttpDataSource.Factory(client).setUserAgent("ua")).createDataSource();
        source.open(new DataSpec(Uri.parse(base + path)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The small buffer forces several read calls, so the loop runs until read returns
        // C.RESULT_END_OF_INPUT.
        byte[] buf = new byte[4];
        for (int n; (n = source.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT; ) {
            out.write(buf, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    @Test
    public void plsByExtensionFailsOverPast404ToWorkingEntry() throws Exception {
        assertArrayEquals(AUDIO, readAll("/list.pls"));
    }

    @Test
    public void m3uByMimeTypeSkipsCommentsAndBlankLines() throws Exception {
        assertArrayEquals(AUDIO, readAll("/live"));
    }
}
