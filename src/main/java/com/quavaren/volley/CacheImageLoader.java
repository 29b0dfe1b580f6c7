/*
 * Makes the image loader fetch through CacheImageRequest and treat a CacheImageVolleyError as a
 * success. As a result, an image recovered from the cache after a network failure reaches the
 * loader's callers as a normal result instead of an error.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Variant of {@link ImageLoader} that issues {@link CacheImageRequest}s, so cached images
 * are still delivered when the network fails.
 */
public class CacheImageLoader extends ImageLoader
{
    public CacheImageLoader(RequestQueue queue, ImageCache imageCache)
    {
        super(queue, imageCache);
    }

    @Override
    public final Request<Bitmap> makeImageRequest(final String requestUrl, int maxWidth, int maxHeight,
                                               ImageView.ScaleType scaleType, final String cacheKey)
    {
        // Decodes as RGB_565, two bytes per pixel and no alpha. Both outcomes are reported under
        // cacheKey so the loader can finish the requests waiting on that key.
        return new CacheImageRequest(requestUrl, new Response.Listener<Bitmap>()
        {
            @Override
            public void onResponse(Bitmap response)
            {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (error instanceof CacheImageVolleyError)
                {
                    // The network failed but a cached bitmap was recovered; deliver it
                    onGetImageSuccess(cacheKey, ((CacheImageVolleyError) error).data);
                }
                else
                {
                    // Any other error, including a network failure with no usable cached copy, is
                    // reported as an error.
                    onGetImageError(cacheKey, error);
                }
            }
        });
    }
}
