/*
 * Keeps the user's favorite songs in an insertion-ordered set, mirrored as JSON in the
 * "song_favorites" preferences under keys built by getKey. A single instance is built lazily from
 * the first activity passed in, and building it loads the saved favorites and deletes any entry
 * that fails to parse. Adding or removing a favorite writes the change to preferences and sends a
 * local broadcast. Separately, it removes ad items from playlists held by the media service's song
 * manager and saves the list it changed.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SongManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile SongManager __instance;

    /**
     * Only the first call's activity is used; later calls return the existing instance whatever
     * they pass.
     */
    public static SongManager getInstance(@NonNull FragmentActivity activity) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(activity);
                }
            }
        }
        return __instance;
    }

    public final SharedPreferences _favoritesPreferences;
    /**
     * Membership follows Song's equals and hashCode, so a song already present is not added twice.
     */
    public final LinkedHashSet<Song> _favorites;
    public final com.quavaren.media.service.SongManager _mediaSongManager;
    public final LocalBroadcastManager _broadcastManager;

    public static String getKey(Song song) {
        // Joins the song's hash, the stream name's hash and the play time in milliseconds with
        // dashes; removal rebuilds the key the same way, so a song must give the same values then
        // as when it was added.
        return song.hashCode() + "-" + song._streamName.hashCode() + "-" + song._playedAt.getTime();
    }

    public SongManager(FragmentActivity activity) {
        _mediaSongManager = com.quavaren.media.service.SongManager.getInstance(activity);
        _broadcastManager = LocalBroadcastManager.getInstance(activity);
        _favoritesPreferences = activity.getSharedPreferences("song_favorites", Context.MODE_PRIVATE);
        _favorites = new LinkedHashSet<>();

        // load saved favorites, dropping entries that can't be parsed
        ArrayList<String> cleanupList = new ArrayList<>();
        Map<String,?> favorites = _favoritesPreferences.getAll();
        for (String key : favorites.keySet()) {
            // Every stored value is expected to be a String; only JSON parse failures get
            // collected for deletion.
            String songJson = (String) favorites.get(key);
            try {
                JSONObject jsonSong = new JSONObject(songJson);
                Song song = new Song(jsonSong);
                _favorites.add(song);
            } catch (JSONException e) {
                cleanupList.add(key);
            }
        }
        // Deletion happens after the loop rather than while iterating the map returned by getAll.
        if (cleanupList.size() > 0) {
            SharedPreferences.Editor editor = _favoritesPreferences.edit();
            for (String key : cleanupList) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    public void addFavorite(Song song) {
        // add returns false for a song already present, so a duplicate triggers no write and no
        // broadcast.
        if (_favorites.add(song)) {
            try {
                // If toJson throws, the song stays in the in-memory set but is neither saved nor
                // announced.
                JSONObject jsonObject = song.toJson();
                _favoritesPreferences
                        .edit()
                        .putString(getKey(song), jsonObject.toString())
                        .apply();
                Intent intent = new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED");
                _broadcastManager.sendBroadcast(intent);
            } catch (JSONException ignored) {
            }
        }
    }

    // Removes an ad from the given playlist, or from the first playlist containing it when playlist is 0
    public void removeEmptyAd(int playlist, PlaylistItem item) {
        // Playlist 0 means search every playlist, stopping at the first one that held the item.
        if (playlist == 0) {
            for (String key : _mediaSongManager._playLists.keySet()) {
                // Only TritonAd items are removed; any other item is left in place.
                if (item instanceof TritonAd) {
                    ArrayList<PlaylistItem> items = _mediaSongManager._playLists.get(key);
                    if (items != null && items.remove(item)) {
                        _mediaSongManager.savePlaylist(key, items);
                        return;
                    }
                }
            }
        } else {
            // Playlists are keyed by the decimal string of their number.
            String key = String.valueOf(playlist);
            if (item instanceof TritonAd) {
                ArrayList<PlaylistItem> items = _mediaSongManager._playLists.get(key);
                if (items != null && items.remove(item)) {
                    _mediaSongManager.savePlaylist(key, items);
                }
            }
        }
    }

    /**
     * Adds the song to the favorites, or removes it when it is one.
     *
     * @return whether the song is a favorite now
     */
    public boolean toggleFavorite(Song song) {
        if (_favorites.contains(song)) {
            removeFavorite(song);
            return false;
        }
        addFavorite(song);
        return true;
    }

    public java.util.Set<Song> getFavorites() {
        // Returns the live set rather than a copy, so changes made through it skip preferences and
        // the broadcast.
        return _favorites;
    }

    public void removeFavorite(Song song) {
        if (_favorites.remove(song)) {
            _favoritesPreferences
                    .edit()
                    .remove(getKey(song))
                    .apply();
            Intent intent = new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED");
            _broadcastManager.sendBroadcast(intent);
        }
    }

}
