package com.quavaren.media;

import android.os.Bundle;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Triton ad cue point seen on a stream (playlist item type 3). The cue point's string values
 * (such as "ad_vast" or "ad_vast_url") are what a sync banner loads. Like DfpAd, identity is the
 * ad itself: play time and stream are left out.
 */
public class TritonAd extends PlaylistItem {
  public final Bundle _cuePoint;
  public final Date _playedAt;
  public final String _streamName;
  public final int _streamId;

  public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
    _cuePoint = cuePoint;
    _playedAt = playedAt;
    _streamName = streamName;
    _streamId = streamId;
  }

  /**
   * Reads what toJson wrote: "c" holds the cue point's values, a missing "d" gives stream id 0.
   */
  public TritonAd(JSONObject ad) throws JSONException {
    _cuePoint = new Bundle();
    JSONObject cue = ad.getJSONObject("c");
    for (Iterator<String> keys = cue.keys(); keys.hasNext(); ) {
      String key = keys.next();
      _cuePoint.putString(key, cue.getString(key));
    }
    _playedAt = new Date(ad.getLong("t"));
    _streamName = ad.getString("p");
    _streamId = ad.optInt("d", 0);
  }

  public Bundle getCuePoint() {
    return _cuePoint;
  }

  @Override
  public Date getPlayedAt() {
    return _playedAt;
  }

  @Override
  public String getStreamName() {
    return _streamName;
  }

  @Override
  public int getStreamId() {
    return _streamId;
  }

  @Override
  public int getPlaylistItemType() {
    return 3;
  }

  private JSONObject cueJson() throws JSONException {
    JSONObject cue = new JSONObject();
    for (String key : _cuePoint.keySet()) {
      Object value = _cuePoint.get(key);
      if (value != null) {
        cue.put(key, String.valueOf(value));
      }
    }
    return cue;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    return new JSONObject()
      .put("c", cueJson())
      .put("t", _playedAt.getTime())
      .put("d", _streamId)
      .put("p", _streamName);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    try {
      return cueJson().toString().equals(((TritonAd) o).cueJson().toString());
    } catch (JSONException e) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    try {
      return cueJson().toString().hashCode();
    } catch (JSONException e) {
      return 0;
    }
  }
}
