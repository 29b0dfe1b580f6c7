/*
 * Builds a GET search request from a song's artist and title, then turns the JSON reply into one
 * artwork link. parseNetworkResponse runs six passes over the "results" array, from strictest to
 * loosest: exact artist and title, then title contained in the track name, then artist alone. Each
 * pass is tried first with the artist as given and then with "The " put in front. The first pass
 * that finds a track wins, its artworkUrl100 link has "100x100" raised to "600x600", and an empty
 * string comes back when no pass matches.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLinkRequest extends JsonRequest<String> {

    /** Set from the string resource album_art_search_url when the app starts. */
    public static Uri ALBUM_ART_URI;

    public final String _artist;
    public final String _title;
    public final Song _song;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The query term is artist and title joined by one space, so "Queen" and "Bohemian
        // Rhapsody" give term=Queen Bohemian Rhapsody, encoded by the Uri builder; no request body
        // is sent.
        super(Method.GET, ALBUM_ART_URI.buildUpon()
                .appendQueryParameter("term", song._artistName + ' ' + song._title)
                .build().toString(), null, listener, errorListener);
        _artist = song._artistName;
        _title = song._title;
        _song = song;
    }

    @Override
    public final Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in Content-Type, falling back to ISO-8859-1 when the
            // headers name none.
            String jsonString = new String(response.data,
                HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
            JSONObject result = new JSONObject(jsonString);
            JSONArray array = result.getJSONArray("results");
            // Each later pass runs only if every stricter one returned null, so an exact title
            // under the plain artist name beats a looser match anywhere in the list.
            String artworkUrl = tryExactMatch(array, false);
            if (artworkUrl == null) {
                artworkUrl = tryExactMatch(array, true);
            }
            if (artworkUrl == null) {
                artworkUrl = trySubstringMatch(array, false);
            }
            if (artworkUrl == null) {
                artworkUrl = trySubstringMatch(array, true);
            }
            if (artworkUrl == null) {
                artworkUrl = tryArtistMatch(array, false);
            }
            if (artworkUrl == null) {
                artworkUrl = tryArtistMatch(array, true);
            }
            if (artworkUrl == null) {
                // Finding no match still counts as success; the listener gets "" rather than an
                // error.
                artworkUrl = "";
            }
            // Fetch larger images than 100x100
            artworkUrl = artworkUrl.replace("100x100", "600x600");
            // How long the reply stays cached follows its HTTP cache headers.
            return Response.success(artworkUrl, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Nullable
    public final String tryArtistMatch(JSONArray array, boolean prependTheToArtistName) throws JSONException {
        String artist = _artist;
        if (prependTheToArtistName) {
            // Lets a song filed under "Beatles" match tracks listed as "The Beatles".
            artist = "The " + artist;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            if (artist.equalsIgnoreCase(track.optString("artistName"))) {
                return track.getString("artworkUrl100");
            }
        }

        return null;
    }

    @Nullable
    public final String tryExactMatch(JSONArray array, boolean prependTheToArtistName) throws JSONException {
        String artist = _artist;
        if (prependTheToArtistName) {
            artist = "The " + artist;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(track.optString("artistName"))) {
                String trackName = track.optString("trackName");
                if (_title.equalsIgnoreCase(trackName)) {
                    return track.getString("artworkUrl100");
                }
                trackName = track.optString("trackCensoredName");
                if (_title.equalsIgnoreCase(trackName)) {
                    return track.getString("artworkUrl100");
                }
            }
        }
        return null;
    }

    @Nullable
    public final String trySubstringMatch(JSONArray array, boolean prependTheToArtistName) throws JSONException {
        String artist = _artist;
        if (prependTheToArtistName) {
            artist = "The " + artist;
        }
        // Lowercased with Locale.US so case folding stays the same under locales with special
        // rules such as Turkish; a title "Help" then matches a track named "Help! (Remastered)".
        String title = _title.toLowerCase(Locale.US);
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(track.optString("artistName"))) {
                String trackName = track.optString("trackName");
                if (trackName.toLowerCase(Locale.US).contains(title)) {
                    return track.getString("artworkUrl100");
                }
                trackName = track.optString("trackCensoredName");
                if (trackName.toLowerCase(Locale.US).contains(title)) {
                    return track.getString("artworkUrl100");
                }
            }
        }
        return null;
    }
}
