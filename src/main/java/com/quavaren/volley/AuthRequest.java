/*
 * Builds a Volley GET request whose headers carry a User-Agent and a JAAuth Authorization header.
 * getHeaders joins the client key, device id, method name, path with query, lowercase host, port
 * and a hash of the empty body into one newline-terminated string. It signs that string with
 * HMAC-SHA1 under the client secret and puts the Base64 body hash and signature into the header.
 * Subclasses supply parseNetworkResponse, and each parsed result goes straight to the listener
 * given at construction.
 */
package com.quavaren.volley;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base GET request that signs its headers with JAAuth credentials.
 */
public abstract class AuthRequest<T> extends Request<T>
{
    /**
     * Holds the credentials used for signing and the app and library names and versions shown in
     * the User-Agent.
     */
    public static class AuthInfo
    {
        public final String clientKey;
        public final String clientSecret;
        public final String deviceId;

        public final String appName;
        public final String appVersion;

        public final String libraryName;
        public final String libraryVersion;

        public AuthInfo
                (
                        String clientKey,
                        String clientSecret,
                        String deviceId,
                        String appName,
                        String appVersion,
                        String libraryName,
                        String libraryVersion
                )
        {
            this.clientKey = clientKey;
            this.clientSecret = clientSecret;
            this.deviceId = deviceId;
            this.appName = appName;
            this.appVersion = appVersion;
            this.libraryName = libraryName;
            this.libraryVersion = libraryVersion;
        }
    }

    public final AuthInfo _authInfo;

    public final Response.Listener<T> _listener;

    public RequestQueue _requestQueue;

    public AuthRequest
            (
                    Response.ErrorListener errorListener,
                    Response.Listener<T> listener,
                    AuthInfo authInfo,
                    String url
            )
    {
        // The method is fixed to GET, so the empty content that getHeaders hashes matches what is
        // sent.
        super(Method.GET, url, errorListener);

        _authInfo = authInfo;
        _listener = listener;
    }

    /**
     * Keeps the queue before delegating; Volley calls this when the request is added to a queue.
     */
    @Override
    public final Request<?> setRequestQueue(RequestQueue requestQueue)
    {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public final String getBodyContentType()
    {
        return "application/json; charset=utf-8";
    }

    @Override
    public final byte[] getBody()
    {
        // No body is sent, and getHeaders hashes empty content to match.
        return null;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError
    {
        // Sized for the two headers put below.
        final Map<String, String> headers = new HashMap<>(2);

        // Initialize the User-Agent for this connection
        final String userAgent = String.format
                (
                        Locale.US,
                        "%s/%s %s/%s (Android %s; %s Build/%s)",
                        _authInfo.appName,
                        _authInfo.appVersion,
                        _authInfo.libraryName,
                        _authInfo.libraryVersion,
                        Build.VERSION.RELEASE,
                        Build.MODEL,
                        Build.ID
                );

        byte[] bodyDigest = null;

        final MessageDigest hash;

        try
        {
            hash = MessageDigest.getInstance("SHA-1");

            hash.reset();
            // Digests zero bytes, since the request carries no body.
            bodyDigest = hash.digest("".getBytes());
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Log.wtf("Volley", String.format("No Such Algorithm while trying to create digest using %s", "SHA-1"));
        }

        // NO_WRAP keeps the Base64 text on one line so it fits inside the quoted header value.
        final String bodyHash = Base64.encodeToString(bodyDigest, Base64.NO_WRAP);

        final Uri requestUrl = Uri.parse(getUrl());
        final int port;
        final String method;
        final String urlPath;

        // Use the explicit port if the URL has one, otherwise the scheme's default
        if (requestUrl.getPort() != -1)
        {
            // The signed string always holds a numeric port: an explicit port wins, otherwise 443
            // for an https scheme in any letter case and 80 for anything else.
            port = requestUrl.getPort();
        }
        else if("https".equalsIgnoreCase(requestUrl.getScheme()))
        {
            port = 443;
        }
        else
        {
            port = 80;
        }

        // Turns Volley's method constant into the name placed in the signed string, and any value
        // not listed signs as GET.
        switch (getMethod())
        {
            case Method.DELETE:
                method = "DELETE";
                break;
            case Method.GET:
                method = "GET";
                break;
            case Method.HEAD:
                method = "HEAD";
                break;
            case Method.OPTIONS:
                method = "OPTIONS";
                break;
            case Method.PATCH:
                method = "PATCH";
                break;
            case Method.POST:
                method = "POST";
                break;
            case Method.PUT:
                method = "PUT";
                break;
            case Method.TRACE:
                method = "TRACE";
                break;
            default:
                method = "GET";
                break;
        }

        final String query = requestUrl.getEncodedQuery();

        // The still-encoded path and query are signed: path /v1/items with query page=2 gives
        // /v1/items?page=2, and with no query no question mark is added.
        urlPath = requestUrl.getEncodedPath() + (query != null ? "?" + requestUrl.getEncodedQuery() : "");

        // The field order and the newline after each field, the last one included, are part of the
        // signed text, so changing either changes the MAC.
        final StringBuilder sb = new StringBuilder()
                .append(_authInfo.clientKey).append("\n")
                .append(_authInfo.deviceId).append("\n")
                .append(method).append("\n")
                .append(urlPath).append("\n")
                .append(requestUrl.getHost().toLowerCase(Locale.US)).append("\n")
                .append(port).append("\n")
                .append(bodyHash).append("\n");

        final String contentsToHash = sb.toString();

        byte[] macContent = null;

        // The client secret's bytes are the HMAC-SHA1 key.
        final SecretKeySpec signingKey = new SecretKeySpec(_authInfo.clientSecret.getBytes(), "HmacSHA1");

        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");

            mac.init(signingKey);

            macContent = mac.doFinal(contentsToHash.getBytes());
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Log.wtf("Volley", String.format("No Such Algorithm while trying to create mac using %s", "HmacSHA1"));
        }
        catch (InvalidKeyException ike)
        {
            Log.wtf("Volley", "Invalid Key Specification while initializing mac");
        }

        // Carries the client key, device id, body hash and Base64 MAC. The method, path, host and
        // port are not repeated here and come from the request itself.
        final String authorization = String.format
                (
                        Locale.US,
                        "JAAuth client_id=\"%s\",  device_id=\"%s\", bodyhash=\"%s\", mac=\"%s\"",
                        _authInfo.clientKey,
                        _authInfo.deviceId,
                        bodyHash,
                        Base64.encodeToString(macContent, Base64.NO_WRAP)
                );

        headers.put("User-Agent", userAgent);
        headers.put("Authorization", authorization);

        return headers;
    }

    @Override
    public final void deliverResponse(T response)
    {
        // Hands the result parsed by the subclass to the listener given at construction.
        _listener.onResponse(response);
    }
}
