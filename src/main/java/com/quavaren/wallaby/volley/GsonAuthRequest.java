/*
 * Fetches JSON through an authenticated request and maps it with Gson, using the naming strategy
 * and any custom deserializers passed in. When the network is unreachable or times out, it looks
 * up the request URL in the queue's cache. It parses that stored body as if it were a fresh 200
 * reply and returns the error wrapped together with the cached object, so callers can still show
 * data.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

public class GsonAuthRequest<T> extends AuthRequest<T> {

    public final Gson _gson;
    public final Class<T> _clazz;

    public GsonAuthRequest(List<GsonCustomDeserializer> customDeserializers, AuthInfo authInfo, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(errorListener, listener, authInfo, url);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingStrategy(new BenNamingStrategy());
        for (GsonCustomDeserializer customDeserializer : customDeserializers) {
            // Each deserializer is registered under the type it reports from getType.
            gsonBuilder.registerTypeAdapter(customDeserializer.getType(), customDeserializer);
        }

        _gson = gsonBuilder.create();

        // The target class is fixed to AppConfig; the cast only lets it be stored as Class<T>.
        _clazz = (Class<T>) AppConfig.class;
    }

    @Override
    public final VolleyError parseNetworkError(VolleyError volleyError) {
        // Any other error, such as an HTTP error status, is returned untouched.
        if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
            // check cache
            Cache cache = _requestQueue.getCache();
            Cache.Entry entry = cache.get(getUrl());
            if (entry != null && entry.data != null) {
                // The cached bytes and headers are replayed as a 200 response, not marked as
                // not-modified, with a network time of 0, so the normal parse path can be reused.
                Response<T> response = parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, false, 0,
                        entry.allResponseHeaders));
                // A cached body that fails to parse leaves the original error as it was.
                if (response.result != null) {
                    return new VolleyErrorWithCachedResponse(volleyError, response.result);
                }
            }
        }
        return volleyError;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));

            // Malformed JSON raises JsonSyntaxException, which is reported as a ParseError instead
            // of escaping the request.
            return Response.success(_gson.fromJson(json, _clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
