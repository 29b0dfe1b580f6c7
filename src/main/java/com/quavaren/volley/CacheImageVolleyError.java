package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

/**
 * A network error that carries the image decoded from the cache.
 */
public class CacheImageVolleyError extends VolleyError {

	public final Bitmap data;

	public CacheImageVolleyError(VolleyError cause, Bitmap data) {
		super(cause.networkResponse);
		initCause(cause);
		this.data = data;
	}
}
