/*
 * Volley JSON request that decodes the reply body into a JSONObject and hands it to the subclass's
 * createFromJsonObject. Its return value becomes the request's result. Any decoding or JSON
 * failure becomes a ParseError.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A JSON request whose subclass turns the reply object into its own result.
 */
public abstract class JsonObjectRequest extends JsonRequest<Object> {

	public JsonObjectRequest(int method, String url, String jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	/**
	 * May throw JSONException for missing or mistyped fields, and parseNetworkResponse turns that
	 * into a ParseError.
	 */
	public abstract Object createFromJsonObject(JSONObject response) throws JSONException;

	@Override
	protected Response<Object> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset named in the Content-Type header, and PROTOCOL_CHARSET when there
			// is none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			// The cache entry comes from the reply's own headers, so Volley caches the result as
			// the server allows.
			return Response.success(createFromJsonObject(new JSONObject(json)), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
}
