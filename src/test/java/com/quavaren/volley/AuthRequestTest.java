/*
 * Checks that AuthRequest signs requests and builds its User-Agent. headers builds an AuthRequest
 * with fixed credentials and returns its getHeaders() map. expected computes the Authorization
 * value independently: an HmacSHA1 over the client id, device id, method, path with query,
 * lowercased host, port and body hash, joined by newlines. The tests compare the two for
 * mixed-case hosts, explicit ports and scheme-default ports.
 */
package com.quavaren.volley;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {
    // Base64 of the SHA-1 of no bytes
    private static final String EMPTY_SHA1 = "2jmj7l5rSw0yVb/vlWAYkK/YBwk=";

    private static Map<String, String> headers(String url) throws Exception {
        AuthRequest.AuthInfo info = new AuthRequest.AuthInfo("ck", "s3cret", "dev1", "App", "1.0", "Lib", "2.0");
        // The anonymous subclass only has to supply parseNetworkResponse, which these tests never
        // reach, so it returns null.
        return new AuthRequest<String>(null, null, info, url) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return null;
            }
        }.getHeaders();
    }

    private static String expected(String pathQuery, String host, int port) throws Exception {
        String signed = "ck\ndev1\nGET\n" + pathQuery + "\n" + host + "\n" + port + "\n" + EMPTY_SHA1 + "\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("s3cret".getBytes(UTF_8), "HmacSHA1"));
        String m = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(UTF_8)));
        // The two spaces before device_id are part of the expected text, so the comparison fails
        // on any other spacing.
        return "JAAuth client_id=\"ck\",  device_id=\"dev1\", bodyhash=\"" + EMPTY_SHA1 + "\", mac=\"" + m + "\"";
    }

    @Test
    public void signsEncodedPathQueryLowercaseHostAndExplicitPort() throws Exception {
        // The host is expected in lowercase, the port as written, and the query with its
        // percent-encoding kept.
        assertEquals(expected("/v1/items?page=2&q=a%20b", "api.example.com", 8080),
                headers("http://API.Example.com:8080/v1/items?page=2&q=a%20b").get("Authorization"));
    }

    @Test
    public void signsSchemeDefaultPortWithoutQuestionMark() throws Exception {
        // With no port in the URL, https signs 443 and http signs 80, and a path with no query has
        // no trailing "?".
        assertEquals(expected("/feed", "example.com", 443), headers("https://example.com/feed").get("Authorization"));
        assertEquals(expected("/feed", "example.com", 80), headers("http://example.com/feed").get("Authorization"));
    }

    @Test
    public void userAgentNamesAppLibraryAndDevice() throws Exception {
        assertEquals("App/1.0 Lib/2.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")",
                headers("https://example.com/feed").get("User-Agent"));
    }
}
