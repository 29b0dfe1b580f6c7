// Stand-in for two outside services the player's extras ask: the store's song search (answers in
// its search API's JSON shape, {"resultCount", "results": [{artistName, trackName, ...,
// artworkUrl100}]}, from the small catalogue stubs/data/player/catalogue.json, with the artwork at
// any size under /player/art/<name>/) and Triton's now-playing history (XML "nowplaying-info-list"
// for a mount, from stubs/data/player/nowplaying.json, laid out back from now, newest first).
package com.quavaren.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PlayerRoutes {
    private PlayerRoutes() {
    }

    static void install(StubServer server) {
        server.route("/itunes/search", ex -> search(server, ex));
        server.route("/player/art/", ex -> {
            String[] parts = ex.getRequestURI().getPath().split("/");
            // The size segment (parts[4]) is ignored, so every size gets the same stored PNG; the
            // store's artwork URLs give an image scaled to the size asked.
            File file = parts.length == 5 ? new File(server.dataDir, "player/art/" + parts[3] + ".png") : null;
            if (file == null || !file.isFile()) StubServer.send(ex, 404, "text/plain", new byte[0]);
            else StubServer.send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
        });
        for (String host : new String[]{"/triton-np/", "/triton-np-dev/", "/triton-np-preprod/"}) {
            server.route(host + "public/nowplaying", ex -> nowPlaying(server, ex));
        }
    }

    /** The query's parameters; a repeated one keeps every value. */
    private static List<String[]> query(HttpExchange ex) {
        List<String[]> query = new ArrayList<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.add(new String[]{decode(pair.substring(0, eq)), decode(pair.substring(eq + 1))});
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String first(List<String[]> query, String name, String otherwise) {
        for (String[] p : query) if (p[0].equals(name)) return p[1];
        return otherwise;
    }

    private static JsonObject data(StubServer server, String name) throws IOException {
        return JsonParser.parseString(server.dataText(name)).getAsJsonObject();
    }

    /**
     * Songs whose artist (less a leading "The ") or title is named in the term; those named by both
     * come first. entity must be "song" (or absent); at most limit results.
     */
    private static void search(StubServer server, HttpExchange ex) throws IOException {
        List<String[]> q = query(ex);
        String term = " " + first(q, "term", "").toLowerCase(Locale.US).replaceAll("\\s+", " ").trim() + " ";
        // Any limit is honoured here; the iTunes Search API caps limit at 200.
        int limit = Integer.parseInt(first(q, "limit", "50"));
        List<JsonObject> both = new ArrayList<>(), one = new ArrayList<>();
        // A song is found only when its whole artist name (less a leading "The ") or whole title
        // appears word for word in the term, and any entity other than song gives no results; the
        // iTunes Search API matches on keywords and answers other entities too.
        if ("song".equals(first(q, "entity", "song")) && term.trim().length() > 0) {
            for (JsonElement e : data(server, "player/catalogue.json").getAsJsonArray("songs")) {
                JsonObject song = e.getAsJsonObject();
                String artist = song.get("artistName").getAsString().toLowerCase(Locale.US).replaceFirst("^the ", "");
                boolean byArtist = term.contains(" " + artist + " ");
                boolean byTitle = term.contains(" " + song.get("trackName").getAsString().toLowerCase(Locale.US) + " ");
                if (byArtist && byTitle) both.add(song);
                else if (byArtist || byTitle) one.add(song);
            }
        }
        both.addAll(one);
        JsonArray results = new JsonArray();
        for (JsonObject song : both.subList(0, Math.min(limit, both.size()))) {
            JsonObject r = new JsonObject();
            r.addProperty("wrapperType", "track");
            r.addProperty("kind", "song");
            for (String key : new String[]{"artistName", "collectionName", "trackName", "trackCensoredName"}) r.add(key, song.get(key));
            r.addProperty("artworkUrl100", server.baseUrl() + "player/art/" + song.get("art").getAsString() + "/100x100bb.png");
            results.add(r);
        }
        JsonObject body = new JsonObject();
        body.addProperty("resultCount", results.size());
        body.add("results", results);
        StubServer.send(ex, 200, "text/javascript; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** mountName, numberToFetch and eventType (repeatable) as the history API takes them. */
    private static void nowPlaying(StubServer server, HttpExchange ex) throws IOException {
        List<String[]> q = query(ex);
        String mount = first(q, "mountName", null);
        if (mount == null) {
            StubServer.send(ex, 400, "text/plain", "mountName required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int count = Integer.parseInt(first(q, "numberToFetch", "10"));
        List<String> types = new ArrayList<>();
        for (String[] p : q) if (p[0].equals("eventType")) types.add(p[1]);
        JsonArray history = data(server, "player/nowplaying.json").getAsJsonArray(mount);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nowplaying-info-list>\n");
        long start = System.currentTimeMillis();
        int sent = 0;
        for (int i = 0; history != null && i < history.size() && sent < count; i++) {
            JsonObject cue = history.get(i).getAsJsonObject();
            long duration = cue.get("seconds").getAsLong() * 1000;
            start -= duration;
            String type = cue.get("type").getAsString();
            if (!types.isEmpty() && !types.contains(type)) continue;
            sent++;
            xml.append("<nowplaying-info mountName=\"").append(mount).append("\" timestamp=\"").append(start / 1000)
                    .append("\" type=\"").append(type).append("\">\n");
            property(xml, "cue_time_duration", String.valueOf(duration));
            property(xml, "cue_time_start", String.valueOf(start));
            property(xml, "cue_title", cue.get("title").getAsString());
            if (cue.has("artist")) property(xml, "track_artist_name", cue.get("artist").getAsString());
            if (cue.has("album")) property(xml, "track_album_name", cue.get("album").getAsString());
            if (cue.has("cover")) property(xml, "track_cover_url", cue.get("cover").getAsString());
            xml.append("</nowplaying-info>\n");
        }
        xml.append("</nowplaying-info-list>\n");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void property(StringBuilder xml, String name, String value) {
        xml.append("<property name=\"").append(name).append("\"><![CDATA[").append(value).append("]]></property>\n");
    }
}
