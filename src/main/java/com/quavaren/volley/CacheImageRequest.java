/*
 * Fetches an image like ImageRequest but adds an Accept header and handles two failures itself. A
 * redirect status arriving as a ServerError is answered by queuing a fresh request, and the
 * original error is dropped. A connection failure or timeout becomes a CacheImageVolleyError
 * carrying the bitmap decoded from the cached copy, which CacheImageLoader delivers as a success.
 * Both paths use the queue saved in setRequestQueue, so the request must be added to a
 * RequestQueue before it runs.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Variant of {@link ImageRequest} that falls back to the cached image when the network fails.
 *
 * It also follows 301, 302 and 303 redirects by queuing a new request for the
 * redirected location.
 */
public class CacheImageRequest extends ImageRequest
{
    /**
     * Kept with the size limits, scale type and decode config so a redirect request can be built
     * with the same settings.
     */
    public final Response.Listener<Bitmap> _listener;

    public final int _maxWidth;
    public final int _maxHeight;

    public final Bitmap.Config _decodeConfig;
    public final ImageView.ScaleType _scaleType;

    /**
     * Set when the request is added to a queue. deliverError and parseNetworkError both rely on
     * it.
     */
    public RequestQueue _requestQueue;

    public CacheImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth,
                               int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                               Response.ErrorListener errorListener)
    {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);

        _listener = listener;

        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
        _scaleType = scaleType;
        _decodeConfig = decodeConfig;
    }

    @Override
    public final Request<?> setRequestQueue(RequestQueue requestQueue)
    {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public final void deliverError(VolleyError error)
    {
        boolean redirectHandled = false;

        // Only a ServerError that has a response is checked for a redirect status; every other
        // error goes to the base delivery.
        if (error instanceof ServerError)
        {
            final NetworkResponse response = error.networkResponse;

            if (response != null)
            {
                final int statusCode = response.statusCode;

                switch(statusCode)
                {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        String location = response.headers.get("Location");
                        Log.d("CacheImageRequest", "Redirected from " + getUrl() + " to " + location);

                        // Construct a new request and add it to the queue
                        ImageRequest request = new CacheImageRequest
                                (
                                        location,
                                        _listener,
                                        _maxWidth,
                                        _maxHeight,
                                        _scaleType,
                                        _decodeConfig,
                                        getErrorListener()
                                );

                        // Copying the tag lets cancelAll with that tag also cancel the follow-up
                        // request.
                        request.setTag(this.getTag());
                        _requestQueue.add(request);
                        redirectHandled = true;
                        break;
                    default:
                        break;
                }
            }
        }

        // When a redirect was queued the error listener is not called, so the caller sees only the
        // outcome of the new request.
        if (!redirectHandled) super.deliverError(error);
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError
    {
        Map<String, String> superHeaders = super.getHeaders();

        // One slot more than the base headers, for the Accept entry added below.
        Map<String, String> headers = new ArrayMap<>(superHeaders != null ? superHeaders.size() + 1 : 1);

        if (superHeaders != null)
        {
            headers.putAll(superHeaders);
        }

        headers.put("Accept", "image/*");

        return headers;
    }

    @Override
    public final VolleyError parseNetworkError(VolleyError error)
    {
        VolleyError returnError = error;

        // Only failures to reach the server fall back to the cache; any other error is returned
        // unchanged.
        if (error instanceof NoConnectionError || error instanceof TimeoutError)
        {
            // Fall back to the cached copy of the image, if there is one
            Cache.Entry entry = _requestQueue.getCache().get(this.getUrl());

            // The cache is looked up by URL, the key Volley uses for GET requests, and an entry
            // with no data gives no fallback.
            if (entry != null && entry.data != null)
            {
                // A synthetic 200 with the cached bytes and headers, not marked as not-modified
                // and with zero network time, lets parseNetworkResponse decode it as if freshly
                // fetched.
                NetworkResponse cachedResponse = new NetworkResponse
                        (
                                HttpURLConnection.HTTP_OK,
                                entry.data,
                                false,
                                0,
                                entry.allResponseHeaders
                        );

                Response<Bitmap> parsedResponse = parseNetworkResponse(cachedResponse);

                // Carry the bitmap in the error so the
                // error listener can still deliver it
                if (parsedResponse.result != null)
                {
                    returnError = new CacheImageVolleyError(error, parsedResponse.result);
                }
            }
        }
        // If decoding gave no bitmap, the original error is returned and the caller sees a plain
        // failure.
        return returnError;
    }
}
