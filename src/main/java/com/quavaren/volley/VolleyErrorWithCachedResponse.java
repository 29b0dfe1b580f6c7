package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A network error that carries the parsed copy of the response from the cache, so that the
 * error listener can still show the last data.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {

	public final Object response;

	public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
		super(cause.networkResponse);
		initCause(cause);
		this.response = response;
	}
}
