/*
 * Wraps a SoundCloud OAuth token response as its JSON object, with accessors that read the access
 * token, refresh token, scope and expiry on demand. The nested request posts client credentials,
 * plus either an authorization code or a refresh token, to the token endpoint and parses the reply
 * into a token. An absolute expiry is written back into the JSON. As a result, saving getJson and
 * rebuilding a token from it later keeps the original expiry instead of restarting the countdown.
 */
package com.quavaren.wallaby.data;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudToken {
	public final JSONObject _jsonObject;
	/**
	 * Lazy caches, each filled by the first getter call that can compute it and returned unchanged
	 * after that.
	 */
	public Date _expirationDate;
	public Boolean _isNonExpiring;
	
	public SoundCloudToken(final JSONObject jsonObject) {
		// When the expires_at field is missing but the expires_in field
		// isn't -- prepare the expires_at field ourselves
		if (!jsonObject.has("expires_at") && jsonObject.has("expires_in")) {
			try {
				final long now = System.currentTimeMillis();
				// expires_in is in seconds, so 3600 read at time T gives expires_at = T +
				// 3,600,000 ms; if reading it fails, expires_at stays absent and getExpirationDate
				// returns null.
				jsonObject.put("expires_at", now + (jsonObject.getLong("expires_in") * 1000));
			}
			catch (JSONException ex) {}
		}
		
		_jsonObject = jsonObject;
	}
	
	/** null when the response had none. */
	public String getAccessToken() {
		return _jsonObject.isNull("access_token") ? null : _jsonObject.optString("access_token");
	}

	/** null when the response had none (a non-expiring token has none). */
	public String getRefreshToken() {
		return _jsonObject.isNull("refresh_token") ? null : _jsonObject.optString("refresh_token");
	}

	/** A token of scope "non-expiring" never needs refreshing. */
	public boolean isNonExpiring() {
		if (_isNonExpiring == null) {
			// optString yields an empty string when scope is missing, so such a token counts as
			// expiring.
			_isNonExpiring = _jsonObject.optString("scope").contains("non-expiring");
		}
		return _isNonExpiring;
	}

	/** From expires_at (epoch ms); null when unknown. */
	public Date getExpirationDate() {
		if (_expirationDate == null && !_jsonObject.isNull("expires_at")) {
			_expirationDate = new Date(_jsonObject.optLong("expires_at"));
		}
		return _expirationDate;
	}

	public JSONObject getJson() {
		return _jsonObject;
	}

	public static class SoundCloudTokenRequest extends Request<SoundCloudToken> {
		public final Response.Listener<SoundCloudToken> _listener;
		public final HashMap<String,String> _params;

		/**
		 * forRefresh picks the grant: true sends token as refresh_token, false sends it as an
		 * authorization code.
		 */
		public SoundCloudTokenRequest(final String clientId,
								   final String clientSecret,
								   final boolean forRefresh,
								   final String token,
                                   final Response.Listener<SoundCloudToken> listener,
								   final Response.ErrorListener errorListener) {
			// A POST, so the parameters from getParams are sent as the form body.
			super(Method.POST, "https://api.soundcloud.com/oauth2/token", errorListener);
			_listener = listener;

			_params = new HashMap<>(5);
			_params.put("client_id", clientId);
			_params.put("client_secret", clientSecret);
			_params.put("redirect_uri", "exampleapp://oauth/soundcloud");
			if (forRefresh) {
				_params.put("grant_type", "refresh_token");
				_params.put("refresh_token", token);
			}
			else {
				_params.put("grant_type", "authorization_code");
				_params.put("code", token);
			}

		}

		@Override
		public final Map<String, String> getParams() {
			return _params;
		}

		 @Override
		public final Response<SoundCloudToken> parseNetworkResponse(NetworkResponse response) {
			try {
				// The charset comes from the response's Content-Type header, falling back to
				// ISO-8859-1 when none is given.
				final String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
				final JSONObject jsonObject = new JSONObject(jsonString);
				final SoundCloudToken token = new SoundCloudToken(jsonObject);
				final Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
				return Response.success(token, cacheEntry);
			}
			catch (final UnsupportedEncodingException | JSONException e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		public final void deliverResponse(final SoundCloudToken response) {
			_listener.onResponse(response);
		}
	}
}
