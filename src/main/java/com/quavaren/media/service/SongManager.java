/*
 * Keeps per-stream playlists of recent items in memory and mirrors each one as a JSON array string
 * in the private "playlist" SharedPreferences file. The constructor loads and parses every stored
 * entry and drops entries that can no longer be read. add puts a new item at the head of its list,
 * trims the list, saves it through savePlaylist and announces the change with a local broadcast.
 * The playlist_item_type field written by savePlaylist is what the constructor reads back to
 * choose the item class.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongManager {
    public static volatile SongManager __instance;

    /**
     * Double-checked locking on the volatile field creates one shared instance. The context is
     * used only by the call that creates it.
     */
    public static SongManager getInstance(ContextWrapper context) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(context);
                }
            }
        }
        return __instance;
    }

    public final LocalBroadcastManager _broadcastManager;
    public final SharedPreferences _playlistPreferences;
    public final HashMap<String, ArrayList<PlaylistItem>> _playLists;

    public SongManager(ContextWrapper context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);

        @Nullable ArrayList<String> invalidKeys = null;
        Map<String, ?> allPrefs = _playlistPreferences.getAll();
        int count = allPrefs.size();

        _playLists = new HashMap<>(count);

        // Each preference value is parsed as a JSON array. Items with an unrecognised type or
        // invalid JSON are skipped one by one, while an entry that is not a readable array is
        // collected for removal.
        for (String key : allPrefs.keySet()) {
            String data = (String) allPrefs.get(key);
            try {
                JSONArray songs = new JSONArray(data);
                ArrayList<PlaylistItem> playList = new ArrayList<>(songs.length());
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject songJson = songs.getJSONObject(i);
                    PlaylistItem item = null;
                    try {
                        // 1 = song, 2 = DFP ad, 3 = Triton ad
                        int playlistItemType = songJson.has("playlist_item_type") ? songJson.getInt("playlist_item_type") : 1;
                        if (playlistItemType == 1) {
                            item = new Song(songJson);
                        } else if (playlistItemType == 2) {
                            item = new DfpAd(songJson);
                        } else if (playlistItemType == 3) {
                            item = new TritonAd(songJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (item != null) {
                        playList.add(item);
                    }
                }
                // Loaded lists are put into PlaylistItem's natural ordering before being stored in
                // the map.
                Collections.sort(playList);
                _playLists.put(key, playList);
            } catch (JSONException e) {
                if (invalidKeys == null) {
                    invalidKeys = new ArrayList<>(count);
                }
                invalidKeys.add(key);
            }
        }
        // Unreadable keys are removed in one batched edit, so they are not parsed again on the
        // next load.
        if (invalidKeys != null && invalidKeys.size() > 0) {
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key : invalidKeys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    public final void add(PlaylistItem item) {
        int streamId = item.getStreamId();
        String playlistId;
        // The playlist id is the stream id as a decimal string, or the stream name when the id is
        // 0.
        if (streamId == 0) {
            playlistId = item.getStreamName();
        } else {
            playlistId = String.valueOf(streamId);
        }

        ArrayList<PlaylistItem> playlist = _playLists.get(playlistId);
        if (playlist == null) {
            playlist = new ArrayList<>(26);
            _playLists.put(playlistId, playlist);
        }

        // Only the newest entry is compared. The same item added twice in a row is stored once,
        // but it can appear again further down after another item is added.
        if (playlist.size() != 0 && item.equals(playlist.get(0))) {
            // Don't keep duplicate items
            return;
        }

        playlist.add(0, item);
        // The newest item sits at index 0 and a list holds at most 25. For example, adding to a
        // full list of 25 gives 26, then the oldest at index 25 is removed, matching the initial
        // capacity of 26.
        while (playlist.size() > 25) {
            playlist.remove(25);
        }

        savePlaylist(playlistId, playlist);

        // The broadcast's data URI carries the playlist id, e.g. "quavaren-playlist:42", so
        // listeners can tell which list changed.
        Intent intent = new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                Uri.fromParts("quavaren-playlist", playlistId, null));
        _broadcastManager.sendBroadcast(intent);
    }

    public final void savePlaylist(String playlistId, ArrayList<PlaylistItem> playlist) {
        JSONArray array = new JSONArray();
        for (PlaylistItem item : playlist) {
            try {
                JSONObject itemJson = item.toJson();
                // The type lets the constructor rebuild the right subclass. An item whose JSON
                // fails is left out of the saved array, so it is gone after the next load.
                itemJson.put("playlist_item_type", item.getPlaylistItemType());
                array.put(itemJson);
            } catch (JSONException e) {
                // Ignore
            }
        }
        // The whole list replaces the earlier value under its id, and apply writes asynchronously.
        _playlistPreferences.edit().putString(playlistId, array.toString()).apply();
    }
}
