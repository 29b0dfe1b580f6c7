// Stand-in for the hosts of the tool features: the weather service (OpenWeatherMap-shaped current
// weather for the nearest city in stubs/data/tools/weather.json, and its icons), the sports scores
// feed and the location directory feed (files under stubs/data/tools/).
package com.quavaren.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ToolRoutes {
    /** Every request URI the tool routes answered, oldest first. */
    public static final CopyOnWriteArrayList<URI> requests = new CopyOnWriteArrayList<>();

    private static final Pattern CITY = Pattern.compile("\\{[^{}]*\\}");

    private ToolRoutes() {
    }

    static void install(StubServer server) {
        File dir = new File(server.dataDir, "tools");
        server.route("/tools/", ex -> {
            requests.add(ex.getRequestURI());
            String path = ex.getRequestURI().getPath().substring("/tools/".length());
            if (path.equals("weather")) {
                weather(ex, new String(Files.readAllBytes(new File(dir, "weather.json").toPath()), StandardCharsets.UTF_8));
            } else if (path.startsWith("weather/icons/") && path.endsWith(".png")) {
                // Every icon name gets the same image here, unlike OpenWeatherMap, which serves a
                // different icon for each icon code.
                StubServer.send(ex, 200, "image/png", Files.readAllBytes(new File(dir, "weather_icon.png").toPath()));
            } else if (path.equals("scores.xml") || path.equals("directory.xml")) {
                StubServer.send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(new File(dir, path).toPath()));
            } else {
                StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static String field(String city, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.]+)").matcher(city);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /**
     * Current weather at lat/lon: the nearest city of the data file, its temperature (kept in
     * Celsius there) in the asked units (imperial, metric or the default Kelvin). Answers 401
     * without an appid and 400 without a position, as the real service does.
     */
    private static void weather(HttpExchange ex, String data) throws IOException {
        Map<String, String> q = query(ex);
        if (q.get("appid") == null || q.get("appid").isEmpty()) {
            StubServer.send(ex, 401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Matcher m = CITY.matcher(data); m.find(); ) {
            String city = m.group();
            double dLat = Double.parseDouble(field(city, "lat")) - lat, dLon = Double.parseDouble(field(city, "lon")) - lon;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        double celsius = Double.parseDouble(field(best, "temp_c"));
        String units = q.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        // The answer holds only coord, one weather entry, main.temp, name and cod, whereas
        // OpenWeatherMap's current-weather answer also carries fields such as wind, clouds, sys,
        // dt and main's humidity and pressure, so a caller reading those finds nothing here.
        String body = String.format(Locale.US, "{\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":[{\"id\":%s,\"main\":\"%s\","
                        + "\"description\":\"%s\",\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                field(best, "lat"), field(best, "lon"), field(best, "id"), field(best, "main"), field(best, "description"),
                field(best, "icon"), temp, field(best, "name"));
        StubServer.send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
