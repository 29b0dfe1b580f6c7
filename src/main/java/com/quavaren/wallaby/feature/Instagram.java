/*
 * Describes an Instagram feature and gathers its posts. Selecting it hands the feature to
 * FeatureActions.show, and its container screen is an InstagramListFragment wrapped with the
 * scroller flag. InstagramRequest is both the listener and the error listener for every Volley
 * call of one load, and it counts open calls in _openRequests. Search hits spawn recent-media
 * calls, and the merged list is delivered when the count reaches zero. ENDPOINT_USER_SEARCH_URI
 * must be set before a search hit arrives, because follow-up URLs are built from it.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.InstagramListFragment;
import com.quavaren.wallaby.data.InstagramItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Instagram posts by tag or user. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class Instagram extends Feature {
    /**
     * The user search (users/search) of the API whose base is the string resource
     * instagram_api_url; InstagramListFragment sets it when it attaches.
     */
    public static Uri ENDPOINT_USER_SEARCH_URI;

    public String _clientId;
    public String _token;
    public List<String> _tags;
    public List<String> _users;
    public int _limit;

    public Instagram(int id, String name, FeatureType type, DisplayType displayType, String image,
                     List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                     JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return FeatureActions.withFeature(new InstagramListFragment(), this, inScroller);
    }

    /**
     * Collects the media of a feature's tags and users. It listens to every call of one load: a
     * media list adds its items; a user search finds the user by exact name and asks for that
     * user's recent media. When the last open call ends, the items go to _listener newest first,
     * each post once, cut to the limit (0: no limit); a load that got no items but an error goes to
     * _errorListener instead.
     */
    public static class InstagramRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
        private static final String TAG = "InstagramRequest";

        public final int _limit;
        public final String _token;
        public final String _clientId;
        public final List<String> _tags;
        public final List<String> _users;
        /**
         * The constructor leaves _requestQueue, _listener, _errorListener and _result unset. They
         * must be assigned before the first response, because the callbacks use them without null
         * checks.
         */
        public RequestQueue _requestQueue;
        /**
         * Must start at the number of calls the caller queued; requestUserMedia adds one for each
         * follow-up.
         */
        public int _openRequests;
        public VolleyError _error;
        public Response.Listener<List<InstagramItem>> _listener;
        public Response.ErrorListener _errorListener;
        public ArrayList<InstagramItem> _result;

        public InstagramRequest(int limit, String token, String clientId, List<String> tags, List<String> users) {
            _limit = limit;
            _token = token;
            _clientId = clientId;
            _tags = tags;
            _users = users;
        }

        @Override
        public void onResponse(JSONObject response) {
            // A missing data array adds nothing, but it still closes this call.
            final JSONArray data = response.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                final JSONObject object = data.optJSONObject(i);
                if (object == null) continue;
                if (object.has("images")) {
                    try {
                        _result.add(new InstagramItem(object));
                    } catch (JSONException e) {
                        Log.w(TAG, "Skipping Instagram media: " + e.getMessage());
                    }
                } else if (object.has("username") && isUser(object.optString("username"))) {
                    requestUserMedia(object.optString("id"));
                }
            }
            // Runs after any follow-ups were counted, so the load cannot finish while a user's
            // media call is still pending.
            finishOne();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only the latest error is kept.
            _error = error;
            finishOne();
        }

        private boolean isUser(String userName) {
            for (String user : _users) {
                if (user.equalsIgnoreCase(userName)) return true;
            }
            return false;
        }

        private void requestUserMedia(String userId) {
            final String searchPath = ENDPOINT_USER_SEARCH_URI.getPath();
            // Replaces the last path segment: a search path /v1/users/search with id 123 gives
            // /v1/users/123/media/recent.
            final Uri.Builder builder = ENDPOINT_USER_SEARCH_URI.buildUpon()
                    .path(searchPath.substring(0, searchPath.lastIndexOf('/') + 1) + userId + "/media/recent");
            // An empty or null token falls back to the client id.
            if (TextUtils.isEmpty(_token)) {
                builder.appendQueryParameter("client_id", _clientId);
            } else {
                builder.appendQueryParameter("access_token", _token);
            }
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.build().toString(), null, this, this);
            // Using this object as the tag lets RequestQueue.cancelAll(this) cancel every call of
            // the load.
            request.setTag(this);
            _openRequests++;
            _requestQueue.add(request);
        }

        private void finishOne() {
            // With three calls open, the first two completions return here and the third goes on.
            if (--_openRequests > 0) return;
            // Clamps a count that fell below zero so the next load starts from zero.
            _openRequests = 0;
            // The error is reported only when nothing arrived; if any item arrived, the error is
            // dropped.
            if (_result.isEmpty() && _error != null) {
                final VolleyError error = _error;
                _error = null;
                _errorListener.onErrorResponse(error);
                return;
            }
            _error = null;
            final HashSet<String> links = new HashSet<>();
            final ArrayList<InstagramItem> items = new ArrayList<>(_result.size());
            for (InstagramItem item : _result) {
                // Keeps the first item seen for each link.
                if (links.add(item._link)) items.add(item);
            }
            items.sort((a, b) -> b._date.compareTo(a._date));
            // With a limit of 20 and 35 items, the 15 oldest are removed; a limit of 0 or less
            // keeps all items.
            if (_limit > 0 && items.size() > _limit) {
                items.subList(_limit, items.size()).clear();
            }
            // The listener gets _result itself, and the next finished load clears and refills that
            // same list.
            _result.clear();
            _result.addAll(items);
            _listener.onResponse(_result);
        }
    }
}
