// Stand-in for the sign-in services that the registration clients call, on the local stub server:
// Gigya's accounts REST API (/gigya/<domain>/accounts.*, parameters in a form POST body, JSON with errorCode) and its social
// log-in page, Google's Geocoding API (/maps/api/geocode/json) and the Triton loyalty service
// (/triton/*, XML; member log-in by email or Facebook token). Accounts, social users, postcodes
// and loyalty members come from stubs/data/registration.json; sign-ups made through it are kept
// in memory while it runs.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RegistrationRoutes {
    /** Gigya accounts by email, each {email, password, uid, profile}. */
    private static final Map<String, JsonObject> ACCOUNTS = new ConcurrentHashMap<>();
    /** Registrations begun and not finalized, by regToken: {profile, social uid?, completed}. */
    private static final Map<String, JsonObject> PENDING = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(5000);

    private final JsonObject _data;
    private final File _page;

    private RegistrationRoutes(StubServer server) throws IOException {
        _data = JsonParser.parseString(new String(Files.readAllBytes(new File(server.dataDir, "registration.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        _page = new File(server.dataDir, "page.html");
        for (JsonElement e : _data.getAsJsonObject("gigya").getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject account = new JsonObject();
            account.addProperty("email", a.get("email").getAsString());
            account.addProperty("password", a.get("password").getAsString());
            account.addProperty("uid", a.get("uid").getAsString());
            account.add("profile", profile(a));
            ACCOUNTS.putIfAbsent(a.get("email").getAsString(), account);
        }
    }

    static void install(StubServer server) {
        try {
            RegistrationRoutes routes = new RegistrationRoutes(server);
            server.route("/gigya/", routes::gigya);
            server.route("/maps/api/geocode/json", routes::geocode);
            server.route("/triton/", routes::triton);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The profile that a sign-up sent for that email, as the account holds it; null if none. */
    public static JsonObject profileOf(String email) {
        JsonObject account = ACCOUNTS.get(email);
        return account == null ? null : account.getAsJsonObject("profile");
    }

    private static JsonObject profile(JsonObject a) {
        JsonObject p = new JsonObject();
        String[][] keys = {{"email", "email"}, {"first_name", "firstName"}, {"last_name", "lastName"}, {"gender", "gender"},
                {"birth_year", "birthYear"}, {"birth_month", "birthMonth"}, {"birth_day", "birthDay"}};
        for (String[] k : keys) {
            if (a.has(k[0])) p.add(k[1], a.get(k[0]));
        }
        return p;
    }

    private void gigya(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        // Parameters come from the query and the form body with no apiKey, signature or secret
        // checked, where Gigya's REST API rejects a call without a valid apiKey.
        q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (method.equals("accounts.socialLogin")) {
            socialLogin(ex, q);
            return;
        }
        JsonObject out = new JsonObject();
        JsonObject account = ACCOUNTS.get(q.getOrDefault("loginID", ""));
        JsonObject pending = PENDING.get(q.getOrDefault("regToken", ""));
        switch (method) {
            case "accounts.login":
                if (account != null && account.get("password").getAsString().equals(q.get("password"))) {
                    out.addProperty("UID", account.get("uid").getAsString());
                } else {
                    error(out, 403042, "Invalid login ID or password");
                }
                break;
            case "accounts.resetPassword":
                if (account == null) error(out, 403047, "No account with that login ID");
                break;
            case "accounts.initRegistration":
                String token = "reg-" + NEXT.incrementAndGet();
                PENDING.put(token, new JsonObject());
                out.addProperty("regToken", token);
                break;
            case "accounts.register":
                String email = q.getOrDefault("email", "");
                if (pending == null) {
                    error(out, 400006, "Invalid parameter value: regToken");
                } else if (ACCOUNTS.containsKey(email)) {
                    error(out, 400009, "Validation error");
                    JsonArray errors = new JsonArray();
                    JsonObject e = new JsonObject();
                    e.addProperty("message", "Email already exists");
                    errors.add(e);
                    out.add("validationErrors", errors);
                } else {
                    JsonObject created = new JsonObject();
                    created.addProperty("email", email);
                    created.addProperty("password", q.getOrDefault("password", ""));
                    created.addProperty("uid", "u-" + NEXT.incrementAndGet());
                    created.add("profile", JsonParser.parseString(q.getOrDefault("profile", "{}")));
                    ACCOUNTS.put(email, created);
                    PENDING.remove(q.get("regToken"));
                    out.addProperty("UID", created.get("uid").getAsString());
                }
                break;
            case "accounts.getAccountInfo":
                JsonObject social = social(q.getOrDefault("oauth_token", ""));
                if (social != null && !social.has("pending")) {
                    out.addProperty("UID", social.get("uid").getAsString());
                    out.add("profile", profile(social));
                } else if (pending != null) {
                    out.add("profile", pending.get("profile"));
                } else {
                    error(out, 403005, "Unauthorized user");
                }
                break;
            case "accounts.setAccountInfo":
                if (pending == null) {
                    error(out, 400006, "Invalid parameter value: regToken");
                } else {
                    JsonObject p = pending.getAsJsonObject("profile");
                    JsonParser.parseString(q.getOrDefault("profile", "{}")).getAsJsonObject().entrySet()
                            .forEach(en -> p.add(en.getKey(), en.getValue()));
                    pending.addProperty("completed", true);
                }
                break;
            case "accounts.finalizeRegistration":
                if (pending == null) {
                    error(out, 400006, "Invalid parameter value: regToken");
                } else if (!pending.has("completed")) {
                    error(out, 206001, "Account Pending Registration");
                    out.addProperty("regToken", q.get("regToken"));
                } else {
                    JsonObject p = pending.getAsJsonObject("profile");
                    JsonObject created = new JsonObject();
                    created.addProperty("uid", "u-" + NEXT.incrementAndGet());
                    created.addProperty("password", "");
                    created.add("profile", p);
                    ACCOUNTS.put(p.get("email").getAsString(), created);
                    PENDING.remove(q.get("regToken"));
                    out.addProperty("UID", created.get("uid").getAsString());
                    out.add("profile", p);
                }
                break;
            default:
                error(out, 400002, "Unknown method " + method);
        }
        // Replies carry only errorCode and, on failure, errorMessage; Gigya's replies also hold
        // statusCode, statusReason and callId.
        if (!out.has("errorCode")) out.addProperty("errorCode", 0);
        StubServer.send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The social page ends by sending the browser to the redirect URL with the outcome after '#'. */
    private void socialLogin(HttpExchange ex, Map<String, String> q) throws IOException {
        String provider = q.getOrDefault("x_provider", "");
        JsonObject social = _data.getAsJsonObject("gigya").getAsJsonObject("social").getAsJsonObject(provider);
        String outcome;
        if (social == null) {
            outcome = "error_description=" + enc("206002 Account Pending Verification");
        } else if (social.has("pending")) {
            String token = "reg-" + NEXT.incrementAndGet();
            JsonObject pending = new JsonObject();
            pending.add("profile", profile(social));
            PENDING.put(token, pending);
            outcome = "error_description=" + enc("206001 Account Pending Registration") + "&x_regToken=" + token;
        } else {
            outcome = "access_token=at-" + provider;
        }
        ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#" + outcome);
        StubServer.send(ex, 302, "text/html", new byte[0]);
    }

    private JsonObject social(String oauthToken) {
        if (!oauthToken.startsWith("at-")) return null;
        JsonElement e = _data.getAsJsonObject("gigya").getAsJsonObject("social").get(oauthToken.substring(3));
        return e == null ? null : e.getAsJsonObject();
    }

    private void geocode(HttpExchange ex) throws IOException {
        // The address must equal a key of the geocode data exactly, and no key parameter is asked
        // for; Google's Geocoding API parses free-form addresses, needs an API key and gives each
        // result a formatted_address and geometry besides address_components.
        JsonElement components = _data.getAsJsonObject("geocode").get(query(ex.getRequestURI().getRawQuery()).getOrDefault("address", ""));
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        if (components != null) {
            JsonObject result = new JsonObject();
            result.add("address_components", components);
            results.add(result);
        }
        out.addProperty("status", components != null ? "OK" : "ZERO_RESULTS");
        out.add("results", results);
        StubServer.send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void triton(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/triton/".length()).split("/");
        JsonObject triton = _data.getAsJsonObject("triton");
        if (p[0].equals("site")) {
            StubServer.send(ex, 200, "text/html", Files.readAllBytes(_page.toPath()));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        if (p[0].equals("GetSFLoginAuthToken") && p.length == 6) {
            // siteId/memberId/partnerName/sig/timestamp
            reply = signed(triton, p[1] + p[2] + p[3] + p[5], p[4])
                    ? "<AuthTokenResponse><AuthToken>tok-" + p[2] + "-" + p[5] + "</AuthToken></AuthTokenResponse>"
                    : "<AuthTokenResponse><Error>Bad signature</Error></AuthTokenResponse>";
        } else if ((p[0].equals("MemberLogin") || p[0].equals("FacebookLogin")) && p.length == 5) {
            // siteId/partnerName/sig/timestamp, the signature over siteId + who + partnerName + timestamp;
            // who is the email, or for FacebookLogin the access token, a member's facebook_token
            boolean facebook = p[0].equals("FacebookLogin");
            String who = element(body, facebook ? "AccessToken" : "Email"), password = element(body, "Password");
            reply = "<LoginResponse><Error>" + (facebook ? "No member for this Facebook account" : "Invalid email or password")
                    + "</Error></LoginResponse>";
            if (!signed(triton, p[1] + who + p[2] + p[4], p[3])) {
                reply = "<LoginResponse><Error>Bad signature</Error></LoginResponse>";
            } else {
                for (JsonElement m : triton.getAsJsonArray("members")) {
                    JsonObject member = m.getAsJsonObject();
                    JsonElement key = member.get(facebook ? "facebook_token" : "email");
                    if (key != null && key.getAsString().equals(who) && (facebook || member.get("password").getAsString().equals(password))) {
                        reply = "<LoginResponse><MemberID>" + member.get("member_id").getAsString() + "</MemberID><Email>"
                                + member.get("email").getAsString() + "</Email></LoginResponse>";
                    }
                }
            }
        } else {
            reply = "<Response><Error>Unknown member or method</Error></Response>";
        }
        StubServer.send(ex, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean signed(JsonObject triton, String data, String sig) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(triton.get("secret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString().equals(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static void error(JsonObject out, int code, String message) {
        out.addProperty("errorCode", code);
        out.addProperty("errorMessage", message);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
