// Stand-in for Triton's side-band metadata server: a mount's cue points (from
// stubs/data/player/sbm.json, keyed by mount) as a server-sent-event feed, one "data:" line of
// JSON per cue point. The feed ends after the last one; an unknown mount or a missing sbmid is
// refused.
package com.quavaren.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

final class TritonRoutes {
    private TritonRoutes() {
    }

    static void install(StubServer server) {
        server.route("/triton-sbm/", ex -> {
            String mount = ex.getRequestURI().getPath().substring("/triton-sbm/".length());
            JsonElement cues = JsonParser.parseString(server.dataText("player/sbm.json")).getAsJsonObject().get(mount);
            String query = ex.getRequestURI().getQuery();
            if (cues == null || query == null || !query.contains("sbmid=")) {
                StubServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StringBuilder feed = new StringBuilder();
            for (JsonElement cue : (JsonArray) cues) feed.append("data: ").append(cue).append("\n\n");
            StubServer.send(ex, 200, "text/event-stream", feed.toString().getBytes(StandardCharsets.UTF_8));
        });
    }
}
