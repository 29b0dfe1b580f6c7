/*
 * Looks up cover art for a Song by querying a search endpoint with its artist and title, and turns
 * the JSON reply into a single artwork URL. parseNetworkResponse runs a cascade of matchers over
 * the "results" array, from strictest to loosest, each first with the artist as given and then
 * with "The " prepended, and the first hit wins. The MediaService passed in receives the URL or
 * the error through Volley's listener callbacks.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLinkRequest extends JsonRequest<String> {

    /**
     * The iTunes search returns at most 5 song results. The request adds "term" as "artist title".
     * Set from the string resource album_art_search_url when the service starts.
     */
    public static Uri ALBUM_ART_URI;

    public final String _artist;
    public final String _title;
    public final Song _song;

    public AlbumArtLinkRequest(Song song, MediaService listener, MediaService errorListener) {
        // ALBUM_ART_URI must be set before any request is built, because buildUpon is called on it
        // directly. The term is the artist and title joined by a space, and the request has no
        // body.
        super(Request.Method.GET, ALBUM_ART_URI.buildUpon()
                .appendQueryParameter("term", song._artistName + " " + song._title).build()
                .toString(), null, listener, errorListener);
        _artist = song._artistName;
        _title = song._title;
        _song = song;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String json;
        try {
            // The body is decoded with the charset from the Content-Type header, or with
            // ISO-8859-1 when the header gives none.
            json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
            JSONObject result = new JSONObject(json);
            JSONArray results = result.getJSONArray("results");
            // Attempts run as exact title, then title contained in the track name, then artist
            // alone, each without and then with a leading "The ". For example, a song by "Beatles"
            // matches a result listed as "The Beatles" only on the second attempt of a pass.
            String url = tryExactMatch(results, false);

            if (url == null) {
                url = tryExactMatch(results, true);
            }
            if (url == null) {
                url = trySubstringMatch(results, false);
            }
            if (url == null) {
                url = trySubstringMatch(results, true);
            }
            if (url == null) {
                url = tryArtistMatch(results, false);
            }
            if (url == null) {
                url = tryArtistMatch(results, true);
            }
            if (url == null) {
                url = "";
            }

            // Swaps the size token in the matched 100-pixel artwork URL so the 600x600 variant is
            // requested. When nothing matched, an empty string is still delivered as a success.
            url = url.replace("100x100", "600x600");
            Cache.Entry e = HttpHeaderParser.parseCacheHeaders(response);
            return Response.success(url, e);

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }

    }

    /**
     * The last resort ignores titles and returns the art of the first result whose artist equals
     * the target, ignoring case.
     */
    public final String tryArtistMatch(JSONArray results, boolean checkThe) throws JSONException {
        String checkArtist = _artist;
        if (checkThe) {
            checkArtist = "The " + _artist;
        }

        for (int i = 0; i < results.length(); i++) {
            JSONObject candidate = results.getJSONObject(i);

            String artist = candidate.optString("artistName");
            if (checkArtist.equalsIgnoreCase(artist)) {
                return candidate.getString("artworkUrl100");
            }
        }

        return null;
    }

    @Nullable
    public final String tryExactMatch(JSONArray results, boolean checkThe) throws JSONException {
        String checkArtist = _artist;
        if (checkThe) {
            checkArtist = "The " + _artist;
        }

        for (int i = 0; i < results.length(); i++) {
            JSONObject candidate = results.getJSONObject(i);

            String artist = candidate.optString("artistName");
            if (checkArtist.equalsIgnoreCase(artist)) {
                String title = candidate.optString("trackName");
                if (_title.equalsIgnoreCase(title)) {
                    return candidate.getString("artworkUrl100");
                }
                title = candidate.optString("trackCensoredName");
                if (_title.equalsIgnoreCase(title)) {
                    return candidate.getString("artworkUrl100");
                }
            }
        }

        return null;
    }

    public final String trySubstringMatch(JSONArray results, boolean checkThe) throws JSONException {
        String checkArtist = _artist;
        if (checkThe) {
            checkArtist = "The " + _artist;
        }

        // Both sides are lowercased with a fixed locale, so case folding does not depend on the
        // device language. A result matches when its title contains ours, so an empty title
        // matches any result by the right artist.
        String lowerTitle = _title.toLowerCase(Locale.US);

        for (int i = 0; i < results.length(); i++) {
            JSONObject candidate = results.getJSONObject(i);

            String artist = candidate.optString("artistName");
            if (checkArtist.equalsIgnoreCase(artist)) {
                String title = candidate.optString("trackName");
                if (title.toLowerCase(Locale.US).contains(lowerTitle)) {
                    return candidate.getString("artworkUrl100");
                }
                title = candidate.optString("trackCensoredName");
                if (title.toLowerCase(Locale.US).contains(lowerTitle)) {
                    return candidate.getString("artworkUrl100");
                }
            }
        }

        return null;
    }

}
