// Stand-in for the stations' preroll ad servers: the XML preroll feed (stubs/data/preroll/feed.xml,
// "{{base}}" becoming baseUrl()) and the confirmation link a played preroll requests, each request
// kept in CONFIRMED (path and query) so a run can tell which prerolls were confirmed.
package com.quavaren.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrerollRoutes {
    public static final List<String> CONFIRMED = new CopyOnWriteArrayList<>();

    private PrerollRoutes() {
    }

    static void install(StubServer server) {
        server.route("/preroll/feed.xml", ex -> StubServer.send(ex, 200, "text/xml",
                server.dataText("preroll/feed.xml").getBytes(StandardCharsets.UTF_8)));
        server.route("/preroll/confirm", ex -> {
            CONFIRMED.add(ex.getRequestURI().toString());
            StubServer.send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        });
    }
}
