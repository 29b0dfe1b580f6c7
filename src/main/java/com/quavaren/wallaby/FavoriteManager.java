/*
 * Keeps one favorites store per integer id, mirrored to a private SharedPreferences file named
 * after that id, holding either feed items or time items as fixed at construction. The constructor
 * loads each stored JSON string into an in-memory map keyed by item id and deletes entries that
 * fail to parse. Add and remove update the map, write the change with apply(), then send a local
 * broadcast whose action carries the id so listeners can reload. Calls for the other item kind are
 * ignored, and getFavorites returns null for a time store.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteManager
{
    /**
     * One manager per id; once an id is present, getInstance returns that entry and ignores its
     * later arguments, so the first caller decides whether that id stores feed or time items.
     */
    public static volatile SparseArray<FavoriteManager> __instances = new SparseArray<>();

    public final LocalBroadcastManager _broadcastManager;
    public final Intent _broadcastIntent;

    /**
     * Exactly one of the two maps below is non-null, matching this flag, and every method checks
     * the flag before touching a map.
     */
    public final boolean _isTimeFavorites;
    public final HashMap<String, FeedItem> _favorites;
    public final HashMap<String, TimeItem> _timeFavorites;
    public final SharedPreferences _sharedPreferences;

    /**
     * Each id gets its own action, so a listener hears only about its store; id 3 gives an action
     * ending in "_3".
     */
    public static String getIntentActionForId(int id)
    {
        return "com.quavaren.wallaby.ACTION_FAVORITES_CHANGED_" + id;
    }

    public static FavoriteManager getInstance(FragmentActivity activity, int id, boolean isTimeFavorites)
    {
        FavoriteManager instance = __instances.get(id);

        if (instance == null)
        {
            synchronized (FavoriteManager.class)
            {
                // Looking up again inside the lock means two threads that both missed the same id
                // create only one manager.
                instance = __instances.get(id);
                if (instance == null)
                {
                    instance = new FavoriteManager(activity, id, isTimeFavorites);
                    __instances.put(id, instance);
                }
            }
        }
        return instance;
    }

    public FavoriteManager(FragmentActivity activity, int id, boolean isTimeFavorites)
    {
        _isTimeFavorites = isTimeFavorites;
        _broadcastManager = LocalBroadcastManager.getInstance(activity);
        _broadcastIntent = new Intent(getIntentActionForId(id));
        // The file name comes from the id, so id 3 reads and writes "favorites_3".
        _sharedPreferences = activity.getSharedPreferences("favorites_" + id, Context.MODE_PRIVATE);
        final ArrayList<String> invalidKeys = new ArrayList<>();
        final Map<String,?> allPrefs = _sharedPreferences.getAll();

        if (isTimeFavorites)
        {
            _favorites = null;
            _timeFavorites = new HashMap<>(allPrefs.size());

            for (String key : allPrefs.keySet())
            {
                TimeItem item;
                // Values are the JSON strings written by the add methods; the map key is the
                // parsed item's _id, which matches the preference key for entries written there.
                final String json = (String) allPrefs.get(key);

                try
                {
                    item = new TimeItem(new JSONObject(json));
                    _timeFavorites.put(item._id, item);
                }
                catch (JSONException ignored)
                {
                    invalidKeys.add(key);
                }
            }
        }
        else
        {
            _timeFavorites = null;
            _favorites = new HashMap<>(allPrefs.size());

            for (String key : allPrefs.keySet())
            {
                FeedItem item;
                final String json = (String) allPrefs.get(key);

                try
                {
                    item = new FeedItem(new JSONObject(json));
                    _favorites.put(item._id, item);
                }
                catch (JSONException ignored)
                {
                    invalidKeys.add(key);
                }
            }
        }

        // Unparseable entries are removed in one batch after loading, so a bad entry is dropped
        // once instead of failing on every load.
        if (!invalidKeys.isEmpty())
        {
            final SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String key : invalidKeys)
            {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    /**
     * Ignored on a time store; an id already present returns without a write or broadcast.
     */
    public void addFavorite(FeedItem item)
    {
        if (_isTimeFavorites)
        {
            return;
        }

        final String id = item._id;
        if (_favorites.containsKey(id))
        {
            return;
        }

        final JSONObject json = item.toJson();
        // When the item cannot produce JSON nothing is stored, which keeps the map and the file in
        // step.
        if (json == null)
        {
            return;
        }
        // The map is updated before the broadcast, so a listener reacting to it already sees the
        // new item.
        _favorites.put(id, item);
        _sharedPreferences.edit().putString(id, json.toString()).apply();
        _broadcastManager.sendBroadcast(_broadcastIntent);
    }

    public void addFavorite(TimeItem item)
    {
        if (!_isTimeFavorites)
        {
            return;
        }

        final String id = item._id;

        if (_timeFavorites.containsKey(id))
        {
            return;
        }

        // Short keys keep the stored string compact; putOpt skips null fields and the two times
        // are written as epoch milliseconds only when set. The constructor passes this string to
        // TimeItem(JSONObject).
        final JSONObject json = new JSONObject();
        try
        {
            json.put("id", item._id);
            json.putOpt("t", item._title);
            json.putOpt("s", item._subtitle);
            json.putOpt("c", item._content);
            json.putOpt("i", item._imageLink);
            json.putOpt("l", item._link);
            if (item._startTime != null)
            {
                json.put("dt", item._startTime.getTime());
            }
            if (item._stopTime != null)
            {
                json.put("dp", item._stopTime.getTime());
            }
        }
        catch (JSONException e)
        {
            // A JSON failure leaves before the map or file changes.
            return;
        }

        _timeFavorites.put(id, item);
        _sharedPreferences.edit().putString(id, json.toString()).apply();
        _broadcastManager.sendBroadcast(_broadcastIntent);
    }

    public ArrayList<FeedItem> getFavorites()
    {
        if (_isTimeFavorites)
            return null;

        // A new list each call, so callers can reorder or change it without touching the store;
        // order comes from FeedItem's own comparison.
        final ArrayList<FeedItem> result = new ArrayList<>(_favorites.values());
        Collections.sort(result);
        return result;
    }

    public boolean isFavorite(FeedItem item)
    {
        return !_isTimeFavorites && _favorites.containsKey(item._id);
    }

    public void removeFavorite(FeedItem item)
    {
        // remove returns non-null only when the id was present, so removing an absent item writes
        // nothing and sends no broadcast.
        if (!_isTimeFavorites && _favorites.remove(item._id) != null)
        {
            _sharedPreferences.edit().remove(item._id).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
        }
    }

    public boolean isFavorite(TimeItem item)
    {
        return _isTimeFavorites && _timeFavorites.containsKey(item._id);
    }

    public void removeFavorite(TimeItem item)
    {
        if (_isTimeFavorites && _timeFavorites.remove(item._id) != null)
        {
            _sharedPreferences.edit().remove(item._id).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
        }
    }
}
