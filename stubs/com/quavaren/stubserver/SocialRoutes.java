// Stand-in for the social networks' APIs, for local runs and tests on 127.0.0.1 only: Twitter's
// v1.1 REST API with app-only OAuth2 (/twitter/), Instagram's legacy v1 API (/instagram/), each in
// its own JSON shape, built from the small data sets under stubs/data/social/ ("{{base}}" in them
// becomes the server's base URL). The Twitter consumer key and secret are the ones the config
// (stubs/data/config.json) gives the app.
package com.quavaren.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class SocialRoutes {
    private final StubServer _server;
    /** Bearer tokens handed out by the Twitter token endpoint. */
    private final Set<String> _twitterTokens = ConcurrentHashMap.newKeySet();

    private SocialRoutes(StubServer server) {
        _server = server;
    }

    static void install(StubServer server) {
        SocialRoutes routes = new SocialRoutes(server);
        server.route("/twitter/oauth2/token", routes::twitterToken);
        server.route("/twitter/1.1/statuses/user_timeline.json", routes::twitterTimeline);
        server.route("/twitter/1.1/search/tweets.json", routes::twitterSearch);
        server.route("/instagram/v1/", routes::instagram);
    }

    // ---- Twitter

    /** POST grant_type=client_credentials with Basic key:secret (each URL-encoded) gives a bearer token. */
    private void twitterToken(HttpExchange ex) throws IOException {
        JsonObject api = configApi(2);
        String expected = api == null ? null : "Basic " + Base64.getEncoder().encodeToString((enc(str(api, "consumer_key"))
                + ":" + enc(str(api, "consumer_secret"))).getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || expected == null
                || !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            twitterError(ex, 403, 99, "Unable to verify your credentials");
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            twitterError(ex, 400, 170, "Missing required parameter: grant_type");
        } else {
            String token = "AAAA" + UUID.randomUUID().toString().replace("-", "");
            _twitterTokens.add(token);
            JsonObject reply = new JsonObject();
            reply.addProperty("token_type", "bearer");
            reply.addProperty("access_token", token);
            json(ex, 200, reply);
        }
    }

    /** A user's statuses, newest first, at most count (default 20). */
    private void twitterTimeline(HttpExchange ex) throws IOException {
        if (!twitterAuthorized(ex)) return;
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String screenName = q.getOrDefault("screen_name", "");
        List<JsonObject> tweets = tweets(t -> screenName.equalsIgnoreCase(str(t.getAsJsonObject("user"), "screen_name")));
        if (tweets.isEmpty() && !knownTwitterUser(screenName)) {
            twitterError(ex, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        json(ex, 200, limit(tweets, count(q, 20)));
    }

    /** Statuses with the query's hashtag ("#tag"), newest first, in {statuses, search_metadata}. */
    private void twitterSearch(HttpExchange ex) throws IOException {
        if (!twitterAuthorized(ex)) return;
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String query = q.getOrDefault("q", "");
        if (query.isEmpty()) {
            twitterError(ex, 400, 25, "Query parameters are missing.");
            return;
        }
        String tag = query.startsWith("#") ? query.substring(1) : query;
        JsonArray statuses = limit(tweets(t -> {
            for (JsonElement h : t.getAsJsonObject("entities").getAsJsonArray("hashtags")) {
                if (tag.equalsIgnoreCase(str(h.getAsJsonObject(), "text"))) return true;
            }
            return false;
        }), count(q, 15));
        JsonObject meta = new JsonObject();
        meta.addProperty("completed_in", 0.01);
        meta.addProperty("max_id", statuses.size() > 0 ? statuses.get(0).getAsJsonObject().get("id").getAsLong() : 0);
        meta.addProperty("max_id_str", meta.get("max_id").getAsString());
        meta.addProperty("query", enc(query));
        meta.addProperty("refresh_url", "?since_id=" + meta.get("max_id").getAsString() + "&q=" + enc(query));
        meta.addProperty("count", count(q, 15));
        meta.addProperty("since_id", 0);
        meta.addProperty("since_id_str", "0");
        JsonObject reply = new JsonObject();
        reply.add("statuses", statuses);
        reply.add("search_metadata", meta);
        json(ex, 200, reply);
    }

    private boolean twitterAuthorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && _twitterTokens.contains(auth.substring(7))) return true;
        twitterError(ex, 401, 89, "Invalid or expired token.");
        return false;
    }

    private boolean knownTwitterUser(String screenName) throws IOException {
        return !tweets(t -> {
            JsonElement rt = t.get("retweeted_status");
            return rt != null && screenName.equalsIgnoreCase(str(rt.getAsJsonObject().getAsJsonObject("user"), "screen_name"));
        }).isEmpty();
    }

    /** The data set's statuses that match, newest (highest id) first. */
    private List<JsonObject> tweets(Predicate<JsonObject> filter) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : data("social/twitter.json").getAsJsonArray()) {
            if (filter.test(e.getAsJsonObject())) result.add(e.getAsJsonObject());
        }
        result.sort(Comparator.comparingLong((JsonObject t) -> t.get("id").getAsLong()).reversed());
        return result;
    }

    private static void twitterError(HttpExchange ex, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject reply = new JsonObject();
        reply.add("errors", errors);
        json(ex, status, reply);
    }

    // ---- Instagram (legacy v1)

    /** tags/{tag}/media/recent, users/search?q=, users/{id}/media/recent; each needs client_id or access_token. */
    private void instagram(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String[] path = ex.getRequestURI().getPath().substring("/instagram/v1/".length()).split("/");
        if (isEmpty(q.get("access_token")) && isEmpty(q.get("client_id"))) {
            instagramError(ex, 400, "OAuthParameterException", "Missing client_id or access_token URL parameter.");
            return;
        }
        JsonArray media = data("social/instagram.json").getAsJsonArray();
        List<JsonObject> found = new ArrayList<>();
        if (path.length == 4 && path[0].equals("tags") && path[2].equals("media") && path[3].equals("recent")) {
            for (JsonElement m : media) {
                for (JsonElement tag : m.getAsJsonObject().getAsJsonArray("tags")) {
                    if (tag.getAsString().equalsIgnoreCase(path[1])) found.add(m.getAsJsonObject());
                }
            }
        } else if (path.length == 4 && path[0].equals("users") && path[2].equals("media") && path[3].equals("recent")) {
            for (JsonElement m : media) {
                if (path[1].equals(str(m.getAsJsonObject().getAsJsonObject("user"), "id"))) found.add(m.getAsJsonObject());
            }
        } else if (path.length == 2 && path[0].equals("users") && path[1].equals("search")) {
            // Users whose name starts with q, each once, as the search lists them.
            String name = q.getOrDefault("q", "").toLowerCase(Locale.US);
            Map<String, JsonObject> users = new HashMap<>();
            for (JsonElement m : media) {
                JsonObject user = m.getAsJsonObject().getAsJsonObject("user");
                if (!name.isEmpty() && str(user, "username").toLowerCase(Locale.US).startsWith(name)) users.putIfAbsent(str(user, "id"), user);
            }
            JsonArray data = new JsonArray();
            users.values().stream().sorted(Comparator.comparing(u -> str(u, "username"))).forEach(data::add);
            json(ex, 200, instagramReply(data));
            return;
        } else {
            instagramError(ex, 404, "APINotFoundError", "this request path does not exist");
            return;
        }
        found.sort(Comparator.comparingLong((JsonObject m) -> Long.parseLong(str(m, "created_time"))).reversed());
        JsonObject reply = instagramReply(limit(found, count(q, 20)));
        reply.add("pagination", new JsonObject());
        json(ex, 200, reply);
    }

    private static JsonObject instagramReply(JsonArray data) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        reply.add("data", data);
        return reply;
    }

    private static void instagramError(HttpExchange ex, int code, String type, String message) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("error_type", type);
        meta.addProperty("error_message", message);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        json(ex, code, reply);
    }

    // ---- helpers

    /** A data file's JSON, with "{{base}}" replaced by the server's base URL. */
    private JsonElement data(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(_server.dataDir, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{{base}}", _server.baseUrl()));
    }

    /** The config's first api of the api_type, or null. */
    private JsonObject configApi(int type) throws IOException {
        for (JsonElement api : data("config.json").getAsJsonObject().getAsJsonArray("apis")) {
            if (api.getAsJsonObject().get("api_type").getAsInt() == type) return api.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray limit(List<JsonObject> items, int count) {
        JsonArray array = new JsonArray();
        for (int i = 0; i < items.size() && i < count; i++) array.add(items.get(i));
        return array;
    }

    private static int count(Map<String, String> q, int otherwise) {
        try {
            return q.containsKey("count") ? Integer.parseInt(q.get("count")) : otherwise;
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        StubServer.send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
