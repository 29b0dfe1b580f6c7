package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a stream's playlist (a song or an ad). Playlists sort newest first.
 */
public abstract class PlaylistItem implements Comparable<PlaylistItem> {

  public abstract Date getPlayedAt();

  public abstract String getStreamName();

  public abstract int getStreamId();

  /**
   * 1 = song, 2 = DFP ad, 3 = Triton ad
   */
  public abstract int getPlaylistItemType();

  public abstract JSONObject toJson() throws JSONException;

  @Override
  public int compareTo(PlaylistItem other) {
    return other.getPlayedAt().compareTo(getPlayedAt());
  }
}
