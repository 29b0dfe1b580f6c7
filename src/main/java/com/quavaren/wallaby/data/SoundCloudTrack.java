/*
 * Represents one playable SoundCloud track parsed from API JSON, shareable by its title and
 * permalink. The nested list request fetches a JSON object holding a tracks array and builds a
 * track from each entry. Entries that are not streaming tracks or lack a field are dropped, and
 * the rest are sorted newest first and trimmed to a limit. When the network is unreachable or
 * times out, the request parses the cached copy of the same URL and hands those tracks back inside
 * the error, so the caller can still show stale data.
 */
package com.quavaren.wallaby.data;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.SoundCloudFragment;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudTrack implements Comparable<SoundCloudTrack>, Shareable {
	public final String _id;
	public final String _title;
	public final Date _date;
	public final String _permalinkUrl;
	public final String _streamUrl;
	public final long _duration;
	public final int _favoriteCount;
	public final int _playbackCount;

	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);

	public SoundCloudTrack(final JSONObject track) throws JSONException {
		// Entries of another kind, or without a stream URL, are rejected here, and the list parser
		// skips them.
		if (!"track".equals(track.optString("kind")) || !track.has("stream_url"))
			throw new JSONException("Not a streaming SoundCloud track.");

		_id = track.getString("id");

		_title = track.getString("title");

		try {
			// created_at must match DATE_FORMAT, e.g. "2014/01/02 03:04:05 +0000". A mismatch is
			// rethrown as a JSONException so one catch handles every bad track.
			// The shared format is not thread-safe, and lists are parsed on several network threads
			synchronized (DATE_FORMAT) {
				_date = DATE_FORMAT.parse(track.getString("created_at"));
			}
		}
		catch (final ParseException ex) {
			throw new JSONException("Invalid date format: " + ex.getMessage());
		}

		_permalinkUrl = track.getString("permalink_url");

		_streamUrl = track.getString("stream_url");

		// The get calls throw JSONException on a missing or mistyped field, which rejects the
		// whole track.
		_duration = track.getLong("duration");

		_playbackCount = track.getInt("playback_count");

		_favoriteCount = track.getInt("favoritings_count");
	}

	public final String getId() {
		return _id;
	}

	public final String getTitle() {
		return _title;
	}

	public final Date getDate() {
		return _date;
	}

	public final String getPermalinkUrl() {
		return _permalinkUrl;
	}

	/** In ms. */
	public final long getDuration() {
		return _duration;
	}

	public final int getPlaybackCount() {
		return _playbackCount;
	}

	public final int getFavoriteCount() {
		return _favoriteCount;
	}

	/**
	 * The client id is appended after "?", so stream URL U and id C give U?client_id=C.
	 */
	public final String getStreamUrl(final String clientId) {
		return _streamUrl + "?client_id=" + clientId;
	}

	public static class SoundCloudTrackListRequest extends Request<List<SoundCloudTrack>> {
		public final SoundCloudFragment _listener;
        public final int _limit;
		/**
		 * Captured when Volley adds the request to a queue, so the cache lookup in
		 * parseNetworkError can reach that queue's cache.
		 */
		public RequestQueue _requestQueue;

		public SoundCloudTrackListRequest(final String url,
                                          final int limit,
                                          final SoundCloudFragment listener,
										  final SoundCloudFragment errorListener) {
			super(Method.GET, url, errorListener);
            _listener = listener;
            _limit = limit;
			setRetryPolicy(new QuavaRenRetryPolicy());
		}

		@Override
		public final Request<?> setRequestQueue(final RequestQueue queue) {
			_requestQueue = queue;
			return super.setRequestQueue(queue);
		}

		@Override
		public final VolleyError parseNetworkError(final VolleyError volleyError) {
			// Fall back to a cached response when offline or timed out
			if (volleyError instanceof NoConnectionError ||
					volleyError instanceof TimeoutError) {
				// The cached body is reparsed as if it were a fresh 200 response, so it goes
				// through the same parsing, sorting and limit.
				Cache.Entry cachedResponse = _requestQueue.getCache().get(getCacheKey());
				List<SoundCloudTrack> result;
				if (cachedResponse != null && cachedResponse.data != null) {
					result = parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK, cachedResponse.data, false, 0, cachedResponse.allResponseHeaders)).result;
					// A cached body that fails to parse gives a null result, so the original error
					// is returned unchanged.
					if (result != null) {
						return new VolleyErrorWithCachedResponse(volleyError, result);
					}
				}
			}

			return volleyError;
		}

		@Override
		public final Response<List<SoundCloudTrack>> parseNetworkResponse(final NetworkResponse response) {
			try {
				final String jsonString = new String(response.data,
						HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
				final JSONObject jsonObject = new JSONObject(jsonString);
				final JSONArray tracks = jsonObject.getJSONArray("tracks");
				int size = tracks.length();
				List<SoundCloudTrack> info = new ArrayList<>(size);

				for (int i = 0; i < size; i++) {
					try {
						info.add(new SoundCloudTrack(tracks.getJSONObject(i)));
					} catch (JSONException ex) {
						Log.w("SoundCloudTrackListRequest", "Exception parsing SoundCloud track: " + ex.getMessage(), ex);
					}
				}

				// Sorting uses compareTo, which puts the newest creation date first.
				Collections.sort(info);

                // A limit of zero or less keeps every track; with 25 parsed tracks and limit 10,
                // indices 10 to 24 are cleared, leaving the 10 newest.
                if (_limit > 0 && info.size() > _limit) {
                    info.subList(_limit, info.size()).clear();
                }

				return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException | JSONException ex) {
				return Response.error(new ParseError(ex));
			}
		}

		@Override
		public final void deliverResponse(final List<SoundCloudTrack> response) {
			_listener.onResponse(response);
		}
	}

	/**
	 * Compares the other date against this one, so a later date sorts earlier; both dates are
	 * non-null because the constructor either sets them or throws.
	 */
	@Override
	public final int compareTo(final SoundCloudTrack another) {
		// Reverse order
		return another._date.compareTo(_date);
	}

	@Override
	public final String getSubject() {
		return null;
	}

	@Override
	public final String getFullMessage() {
		return _title;
	}

	@Override
	public final String getLink() {
		return _permalinkUrl;
	}
}
