// Stand-in for the maker's push server (it can't be had here): the topics of stubs/data/
// push_topics.json, with each device's subscriptions kept in memory. The push client stand-in
// (com.quavaren.push.Jacapush) talks to it.
//   GET  /push/v1/topics?app_key=&package=&device=             -> {"topics":[{id,name,subscribed}]}
//   POST /push/v1/subscriptions app_key, package, device, topic=ID:1|0 ... (form) -> the same
package com.quavaren.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both routes share one handler. It checks the HTTP method, then requires app_key and device, and
 * re-reads the topics file on every request. It answers with each topic's state for that device:
 * the stored choice, or else the file's default. Any topic=ID:1|0 values are stored only after
 * every ID is found in the file, so one unknown ID rejects the whole request with 400 and stores
 * nothing. A value not ending in ":1" counts as unsubscribed.
 */
final class JacapushRoutes {
    private static final Pattern TOPIC = Pattern.compile(
            "\\{\\s*\"id\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"name\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"subscribed\"\\s*:\\s*(true|false)\\s*}");

    /** device id -> topic id -> subscribed */
    private final Map<String, Map<String, Boolean>> _subscriptions = new ConcurrentHashMap<>();
    private final File _topicsFile;

    private JacapushRoutes(File dataDir) {
        _topicsFile = new File(dataDir, "push_topics.json");
    }

    static void install(StubServer server) {
        JacapushRoutes routes = new JacapushRoutes(server.dataDir);
        server.route("/push/v1/topics", ex -> routes.answer(ex, "GET", query(ex.getRequestURI().getRawQuery())));
        server.route("/push/v1/subscriptions", ex -> routes.answer(ex, "POST",
                query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
    }

    private void answer(HttpExchange ex, String method, Map<String, List<String>> params) throws IOException {
        String device = first(params, "device"), appKey = first(params, "app_key");
        if (!method.equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "application/json", "{\"error\":\"method\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (device == null || device.isEmpty() || appKey == null || appKey.isEmpty()) {
            StubServer.send(ex, 400, "application/json", "{\"error\":\"app_key and device required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String[]> topics = readTopics();
        Map<String, Boolean> mine = _subscriptions.computeIfAbsent(device, d -> new ConcurrentHashMap<>());
        if (params.containsKey("topic")) {
            Map<String, Boolean> changes = new LinkedHashMap<>();
            for (String change : params.get("topic")) {
                int colon = change.lastIndexOf(':');
                String id = colon > 0 ? change.substring(0, colon) : "";
                if (!topics.containsKey(id)) {
                    StubServer.send(ex, 400, "application/json", ("{\"error\":\"unknown topic\"}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                changes.put(id, change.endsWith(":1"));
            }
            mine.putAll(changes);
        }
        StringBuilder json = new StringBuilder("{\"topics\":[");
        for (Map.Entry<String, String[]> topic : topics.entrySet()) {
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            boolean subscribed = mine.getOrDefault(topic.getKey(), Boolean.parseBoolean(topic.getValue()[1]));
            json.append("{\"id\":\"").append(topic.getKey()).append("\",\"name\":\"").append(topic.getValue()[0])
                    .append("\",\"subscribed\":").append(subscribed).append('}');
        }
        StubServer.send(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** id -> {name, default subscribed} in file order */
    private Map<String, String[]> readTopics() throws IOException {
        Map<String, String[]> topics = new LinkedHashMap<>();
        Matcher m = TOPIC.matcher(new String(Files.readAllBytes(_topicsFile.toPath()), StandardCharsets.UTF_8));
        while (m.find()) topics.put(m.group(1), new String[] {m.group(2), m.group(3)});
        return topics;
    }

    private static Map<String, List<String>> query(String text) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (text == null) return params;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }
}
