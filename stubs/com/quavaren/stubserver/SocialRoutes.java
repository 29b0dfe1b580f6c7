// Stand-in for the social networks' APIs, for local runs and tests on 127.0.0.1 only: Twitter's
// v1.1 REST API with app-only OAuth2 (/twitter/), Instagram's legacy v1 API (/instagram/) and
// Facebook's Graph API, each in its own JSON shape, built from the small data sets under
// stubs/data/social/ ("{{base}}" in them becomes the server's base URL). The Twitter consumer key
// and secret are the ones the config (stubs/data/config.json) gives the app. The Facebook SDK only
// speaks HTTPS to "graph.<domain>", so the Graph API answers over HTTPS on the next port (8766)
// with the self-signed certificate in social/graph-stub.p12 (for 127.0.0.1, password
// "wallaby-stub"); the app's facebook_domain "stub@127.0.0.1:8766" makes that the Graph base.
// Profile pictures are at /facebook/{id}/picture on the plain port. SoundCloud's API (/soundcloud/):
// resolve.json?url= a set's page gives the set with its tracks, and a track's stream is a tone.
package com.quavaren.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class SocialRoutes {
    private final StubServer _server;
    /** Bearer tokens handed out by the Twitter token endpoint. */
    private final Set<String> _twitterTokens = ConcurrentHashMap.newKeySet();
    /** The Graph API's HTTPS server, one for each class loader; a new stub server replaces it. */
    private static HttpsServer _graphServer;
    /** The Facebook data, changed by posts and deletes. */
    private JsonObject _facebook;
    private int _nextPostId = 100;

    private SocialRoutes(StubServer server) {
        _server = server;
    }

    static void install(StubServer server) {
        SocialRoutes routes = new SocialRoutes(server);
        server.route("/twitter/oauth2/token", routes::twitterToken);
        server.route("/twitter/1.1/statuses/user_timeline.json", routes::twitterTimeline);
        server.route("/twitter/1.1/search/tweets.json", routes::twitterSearch);
        server.route("/instagram/v1/", routes::instagram);
        server.route("/facebook/", routes::facebookPicture);
        server.route("/soundcloud/", routes::soundCloud);
        routes.startGraph();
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
            // Each request mints a new token, so tokens pile up in _twitterTokens; Twitter's
            // app-only endpoint hands back the one existing bearer token for the app until it is
            // invalidated.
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
        // count is taken as given, where Twitter's user_timeline returns at most 200 statuses.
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
        // A query without '#' is still matched as a hashtag and tweet text is never searched, and
        // count is not capped; Twitter's search/tweets matches words in the text as well and
        // returns at most 100.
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
        errors(ex, status, error);
    }

    // ---- Instagram (legacy v1)

    /** tags/{tag}/media/recent, users/search?q=, users/{id}/media/recent; each needs client_id or access_token. */
    private void instagram(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String[] path = ex.getRequestURI().getPath().substring("/instagram/v1/".length()).split("/");
        // Any non-empty client_id or access_token passes; Instagram's API checked them against
        // registered clients and tokens.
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
        // Pagination is always empty, so no next_url is offered even when more media matched;
        // Instagram's pagination carried next_url when pages were left.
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

    // ---- Facebook Graph API (HTTPS on the next port)

    private void startGraph() {
        synchronized (SocialRoutes.class) {
            if (_graphServer != null) _graphServer.stop(0);
            _graphServer = null;
            try {
                _facebook = data("social/facebook.json").getAsJsonObject();
                char[] password = "wallaby-stub".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(new File(_server.dataDir, "social/graph-stub.p12"))) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keyManagers.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _server.getPort() + 1), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.setExecutor(Executors.newCachedThreadPool());
                https.createContext("/", ex -> {
                    try {
                        graph(ex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        json(ex, 500, graphError(1, "OAuthException", "An unknown error has occurred.").body);
                    } finally {
                        ex.close();
                    }
                });
                https.start();
                _graphServer = https;
            } catch (IOException | GeneralSecurityException e) {
                System.err.println("SocialRoutes: no Graph API stand-in: " + e);
            }
        }
    }

    /** A Graph call, or a batch of them (POST / with batch=[{method, relative_url, body}]). */
    private void graph(HttpExchange ex) throws IOException {
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        params.putAll(form(ex));
        String path = ex.getRequestURI().getPath();
        if (!params.containsKey("batch") || !(path.isEmpty() || path.equals("/"))) {
            GraphReply reply = graphCall(ex.getRequestMethod(), path, params);
            json(ex, reply.status, reply.body);
            return;
        }
        JsonArray replies = new JsonArray();
        // Each call runs on its own: JSONPath references between named calls, such as
        // {result=...}, which the Graph batch API resolves, stay here as literal text.
        for (JsonElement e : JsonParser.parseString(params.get("batch")).getAsJsonArray()) {
            JsonObject call = e.getAsJsonObject();
            String url = str(call, "relative_url");
            int q = url.indexOf('?');
            Map<String, String> callParams = parse(q < 0 ? null : url.substring(q + 1));
            if (call.has("body")) callParams.putAll(parse(str(call, "body")));
            if (!callParams.containsKey("access_token") && params.containsKey("access_token")) {
                callParams.put("access_token", params.get("access_token"));
            }
            String method = call.has("method") ? str(call, "method") : "GET";
            GraphReply reply = graphCall(method, "/" + (q < 0 ? url : url.substring(0, q)), callParams);
            JsonObject header = new JsonObject();
            header.addProperty("name", "Content-Type");
            header.addProperty("value", "text/javascript; charset=UTF-8");
            JsonArray headers = new JsonArray();
            headers.add(header);
            JsonObject item = new JsonObject();
            item.addProperty("code", reply.status);
            item.add("headers", headers);
            item.addProperty("body", reply.body.toString());
            replies.add(item);
        }
        json(ex, 200, replies);
    }

    private static final class GraphReply {
        final int status;
        final JsonObject body;

        GraphReply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * GET /{page|user|object|post|app}, /me, /{page}/posts (the page's own posts, newest first, at
     * most limit), /{post}/comments; POST /{page}/feed (a signed-in user with publish_actions, on a
     * page that takes posts); DELETE /{comment} (its author). Paths may start with a version.
     */
    private synchronized GraphReply graphCall(String method, String path, Map<String, String> p) {
        List<String> parts = new ArrayList<>(List.of(path.replaceAll("^/+|/+$", "").split("/+")));
        if (!parts.isEmpty() && parts.get(0).matches("v\\d+\\.\\d+")) parts.remove(0);
        String token = p.get("access_token");
        if (isEmpty(token)) return graphError(104, "OAuthException", "An access token is required to request this resource.");
        JsonObject app = _facebook.getAsJsonObject("app");
        JsonObject user = find("users", "token", token);
        if (user == null && !token.equals(str(app, "id") + "|" + str(app, "client_token"))) {
            return graphError(190, "OAuthException", "Invalid OAuth access token.");
        }
        Map<String, String> fields = fields(p.get("fields"));
        String id = parts.isEmpty() ? "" : parts.get(0);
        if (parts.size() == 1 && "GET".equals(method)) {
            if (id.equals("me")) {
                if (user == null) return graphError(2500, "OAuthException", "An active access token must be used to query information about the current user.");
                return new GraphReply(200, select(user, fields.isEmpty() ? fields("id,name") : fields));
            }
            JsonObject found = page(id);
            if (found == null) found = find("users", "id", id);
            if (found == null) found = find("objects", "id", id);
            if (found == null && (id.equals(str(app, "id")) || id.equals("app"))) found = app;
            if (found != null) return new GraphReply(200, select(found, fields.isEmpty() ? fields("id,name") : fields));
            JsonObject post = find("posts", "id", id);
            if (post != null) return new GraphReply(200, renderPost(post, fields, user));
        } else if (parts.size() == 1 && "DELETE".equals(method)) {
            for (JsonElement e : _facebook.getAsJsonArray("posts")) {
                for (Iterator<JsonElement> it = e.getAsJsonObject().getAsJsonArray("comments").iterator(); it.hasNext(); ) {
                    JsonObject comment = it.next().getAsJsonObject();
                    if (!id.equals(str(comment, "id"))) continue;
                    if (user == null || !str(user, "id").equals(str(comment, "from"))) {
                        return graphError(200, "OAuthException", "(#200) Permissions error");
                    }
                    it.remove();
                    JsonObject reply = new JsonObject();
                    reply.addProperty("success", true);
                    return new GraphReply(200, reply);
                }
            }
        } else if (parts.size() == 2 && parts.get(1).equals("mobile_sdk_gk") && (id.equals("app") || id.equals(str(app, "id")))) {
            // the SDK's gatekeepers for the app: none
            JsonObject gatekeepers = new JsonObject();
            gatekeepers.add("gatekeepers", new JsonArray());
            JsonArray data = new JsonArray();
            data.add(gatekeepers);
            return new GraphReply(200, list(data));
        } else if (parts.size() == 2 && parts.get(1).equals("posts") && "GET".equals(method) && page(id) != null) {
            String pageId = str(page(id), "id");
            int limit = count(Map.of("count", p.getOrDefault("limit", "25")), 25);
            JsonArray data = new JsonArray();
            for (JsonElement e : _facebook.getAsJsonArray("posts")) {
                if (data.size() < limit && pageId.equals(str(e.getAsJsonObject(), "from"))) data.add(renderPost(e.getAsJsonObject(), fields, user));
            }
            return new GraphReply(200, list(data));
        } else if (parts.size() == 2 && parts.get(1).equals("comments") && "GET".equals(method) && find("posts", "id", id) != null) {
            return new GraphReply(200, comments(find("posts", "id", id), fields.isEmpty() ? fields("id,from,message,created_time") : fields, user));
        } else if (parts.size() == 2 && parts.get(1).equals("feed") && "POST".equals(method) && page(id) != null) {
            JsonArray permissions = user == null ? new JsonArray() : user.getAsJsonArray("permissions");
            if (!page(id).get("can_post").getAsBoolean() || !permissions.contains(new com.google.gson.JsonPrimitive("publish_actions"))) {
                return graphError(200, "OAuthException", "(#200) The user hasn't authorized the application to perform this action");
            }
            if (isEmpty(p.get("message"))) return graphError(100, "OAuthException", "(#100) Missing message or attachment.");
            JsonObject post = new JsonObject();
            post.addProperty("id", str(page(id), "id") + "_" + _nextPostId++);
            post.addProperty("from", str(user, "id"));
            post.addProperty("created_time", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new java.util.Date()));
            post.addProperty("type", "status");
            post.addProperty("message", p.get("message"));
            post.add("likes", new JsonArray());
            post.add("comments", new JsonArray());
            _facebook.getAsJsonArray("posts").add(post);
            JsonObject reply = new JsonObject();
            reply.addProperty("id", str(post, "id"));
            return new GraphReply(200, reply);
        }
        return graphError(100, "GraphMethodException", "Unsupported " + method.toLowerCase(Locale.US) + " request. Object with ID '"
                + String.join("/", parts) + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
    }

    /** A post with the asked fields (a plain field as stored; from, likes, comments and shares as Graph nests them). */
    private JsonObject renderPost(JsonObject post, Map<String, String> fields, JsonObject viewer) {
        JsonObject out = new JsonObject();
        out.addProperty("id", str(post, "id"));
        for (Map.Entry<String, String> field : (fields.isEmpty() ? fields("message,story,created_time") : fields).entrySet()) {
            String name = field.getKey();
            if (name.equals("from")) {
                out.add("from", profile(str(post, "from")));
            } else if (name.equals("likes") && post.getAsJsonArray("likes").size() > 0) {
                JsonArray likes = new JsonArray();
                for (JsonElement like : post.getAsJsonArray("likes")) likes.add(profile(like.getAsString()));
                out.add("likes", list(likes));
            } else if (name.equals("comments") && post.getAsJsonArray("comments").size() > 0) {
                out.add("comments", comments(post, field.getValue() == null ? fields("id,from,message,created_time") : fields(field.getValue()), viewer));
            } else if (name.equals("shares") && post.has("shares") && post.get("shares").getAsInt() > 0) {
                JsonObject shares = new JsonObject();
                shares.addProperty("count", post.get("shares").getAsInt());
                out.add("shares", shares);
            } else if (!name.equals("likes") && !name.equals("comments") && !name.equals("shares") && post.has(name)
                    && !str(post, name).isEmpty()) {
                out.add(name, post.get(name));
            }
        }
        return out;
    }

    /** A post's comments, oldest first; can_remove is true for the viewer's own. */
    private JsonObject comments(JsonObject post, Map<String, String> fields, JsonObject viewer) {
        JsonArray data = new JsonArray();
        for (JsonElement e : post.getAsJsonArray("comments")) {
            JsonObject comment = e.getAsJsonObject(), out = new JsonObject();
            out.addProperty("id", str(comment, "id"));
            for (String name : fields.keySet()) {
                if (name.equals("from")) out.add("from", profile(str(comment, "from")));
                else if (name.equals("can_remove")) out.addProperty("can_remove", viewer != null && str(viewer, "id").equals(str(comment, "from")));
                else if (comment.has(name) && !name.equals("id")) out.add(name, comment.get(name));
            }
            data.add(out);
        }
        return list(data);
    }

    private JsonObject profile(String id) {
        JsonObject found = page(id) != null ? page(id) : find("users", "id", id), out = new JsonObject();
        out.addProperty("name", found == null ? "" : str(found, "name"));
        out.addProperty("id", id);
        return out;
    }

    private JsonObject page(String handle) {
        JsonObject page = find("pages", "username", handle);
        return page != null ? page : find("pages", "id", handle);
    }

    private JsonObject find(String kind, String key, String value) {
        for (JsonElement e : _facebook.getAsJsonArray(kind)) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The object's asked fields that it has, with its id; never its token or permissions. */
    private static JsonObject select(JsonObject object, Map<String, String> fields) {
        JsonObject out = new JsonObject();
        for (String name : fields.keySet()) {
            if (object.has(name) && !name.equals("token") && !name.equals("permissions") && !name.equals("client_token")) out.add(name, object.get(name));
        }
        out.addProperty("id", str(object, "id"));
        return out;
    }

    /** "a,b{c,d},e" as a → null, b → "c,d", e → null. */
    private static Map<String, String> fields(String fields) {
        // Field modifiers such as comments.limit(5) are not parsed, so that name keeps the
        // modifier and matches nothing; the Graph API applies them.
        Map<String, String> map = new LinkedHashMap<>();
        if (isEmpty(fields)) return map;
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '{') depth++;
            else if (c == '}') depth--;
            else if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                int brace = field.indexOf('{');
                if (brace < 0) map.put(field, null);
                else map.put(field.substring(0, brace), field.substring(brace + 1, field.length() - 1));
                start = i + 1;
            }
        }
        return map;
    }

    private static JsonObject list(JsonArray data) {
        JsonObject list = new JsonObject();
        list.add("data", data);
        // paging is always an empty object, so clients never see cursors or a next link; the Graph
        // API fills paging when items remain.
        list.add("paging", new JsonObject());
        return list;
    }

    private static GraphReply graphError(int code, String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        error.addProperty("fbtrace_id", "stub");
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return new GraphReply(code == 1 ? 500 : 400, reply);
    }

    /** The form fields of a POST body: URL-encoded or multipart, either maybe gzipped. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = new HashMap<>();
        if (type == null || body.length == 0) return form;
        if (type.startsWith("application/x-www-form-urlencoded")) return parse(new String(body, StandardCharsets.UTF_8));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) return form;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + type.substring(b + "boundary=".length()))) {
            int blank = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (blank < 0 || name < 0 || name > blank) continue;
            String value = part.substring(blank + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** /facebook/{page or user id}/picture: the profile picture. */
    private void facebookPicture(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        boolean known;
        synchronized (this) {
            known = path.length == 4 && path[3].equals("picture") && (page(path[2]) != null || find("users", "id", path[2]) != null);
        }
        if (!known) {
            json(ex, 404, graphError(803, "OAuthException", "(#803) Some of the aliases you requested do not exist").body);
            return;
        }
        // The same image is sent directly with 200 for every id, type and size; the Graph API's
        // /{id}/picture redirects with 302 to the image unless redirect=false is asked.
        StubServer.send(ex, 200, "image/png", Files.readAllBytes(new File(_server.dataDir, "social/avatar_normal.png").toPath()));
    }

    // ---- SoundCloud (API v1)

    /** resolve.json?url=https://soundcloud.com/{user}/sets/{set} and tracks/{id}/stream, each with a known client_id. */
    private void soundCloud(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String[] path = ex.getRequestURI().getPath().substring("/soundcloud/".length()).split("/");
        JsonObject data = data("social/soundcloud.json").getAsJsonObject();
        if (!data.getAsJsonArray("client_ids").contains(new com.google.gson.JsonPrimitive(q.getOrDefault("client_id", "")))) {
            soundCloudError(ex, 401, "401 - Unauthorized");
            return;
        }
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            JsonObject set = e.getAsJsonObject();
            if (path.length == 1 && path[0].equals("resolve.json") && str(set, "permalink_url").equals(q.get("url"))) {
                // The set is returned directly with 200; SoundCloud's resolve endpoint answers
                // with a 302 redirect to the resource's API URL.
                json(ex, 200, set);
                return;
            }
            for (JsonElement t : set.getAsJsonArray("tracks")) {
                JsonObject track = t.getAsJsonObject();
                if (path.length == 3 && path[0].equals("tracks") && path[1].equals(str(track, "id")) && path[2].equals("stream")
                        && track.has("stream_url")) {
                    // Every stream is the same tone, sent directly; SoundCloud's stream URL
                    // redirects with 302 to the audio file.
                    StubServer.send(ex, 200, "audio/mpeg", Files.readAllBytes(new File(_server.dataDir, "tone.mp3").toPath()));
                    return;
                }
            }
        }
        soundCloudError(ex, 404, "404 - Not Found");
    }

    private static void soundCloudError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error_message", message);
        errors(ex, status, error);
    }

    /** A reply of {"errors": [error]}, the shape both APIs use. */
    private static void errors(HttpExchange ex, int status, JsonObject error) throws IOException {
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject reply = new JsonObject();
        reply.add("errors", errors);
        json(ex, status, reply);
    }

    // ---- helpers

    /** A data file's JSON, with "{{base}}" replaced by the server's base URL. */
    private JsonElement data(String name) throws IOException {
        return JsonParser.parseString(_server.dataText(name));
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
