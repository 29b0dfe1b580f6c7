/*
 * Playlist entry for a display ad slot, holding its ad unit path, size, optional cart targeting,
 * play time and stream. Equality and hashing use only ad unit, size and cart, so the same slot
 * played at different times or on different streams compares equal. toJson and the JSONObject
 * constructor map the fields to one-letter keys and read them back.
 */
package com.quavaren.media;

import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAd extends PlaylistItem {

  /**
   * Group 1 is the ad unit, group 2 the "W, H" size and group 3 the cart id, present only when a
   * setTargeting('cart', ...) call follows later on the same line. For example,
   * "googletag.defineSlot('/a/b', [300, 250])" gives "/a/b", "300, 250" and null.
   */
  public final static Pattern FEED_PATTERN = Pattern.compile("googletag\\.defineSlot\\('([^']+)', \\[(\\d+, \\d+)](?:.*setTargeting\\('cart', \\['(\\d+)'])?");

  public final String _adUnit;
  public final String _size;
  public final String _cart;
  public final Date _playedAt;
  public final String _streamName;
  public final int _streamId;

  public DfpAd(String adUnit, String size, String cart, Date playedAt, String streamName, int streamId) {
    _adUnit = adUnit;
    _size = size;
    _cart = cart;
    _playedAt = playedAt;
    _streamName = streamName;
    _streamId = streamId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DfpAd dfpAd = (DfpAd) o;

    if (!_adUnit.equals(dfpAd._adUnit)) return false;
    if (!_size.equals(dfpAd._size)) return false;
    // Cart may be null, and null equals only null; ad unit and size are dereferenced directly.
    return _cart != null ? _cart.equals(dfpAd._cart) : dfpAd._cart == null;

  }

  @Override
  public int hashCode() {
    int result = _adUnit.hashCode();
    result = 31 * result + _size.hashCode();
    result = 31 * result + (_cart != null ? _cart.hashCode() : 0);
    return result;
  }

  public String getAdUnit() {
    return _adUnit;
  }

  /** "W, H", e.g. "300, 250". */
  public String getSize() {
    return _size;
  }

  public String getCart() {
    return _cart;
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
    // Type code 2 marks ads; Song uses 1.
    return 2;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    // org.json drops a key put with a null value, so a null cart writes no "c", which the JSON
    // constructor reads back as null.
    return (new JSONObject())
      .put("a", _adUnit)
      .put("s", _size)
      .put("c", _cart)
      .put("t", _playedAt.getTime())
      .put("d", _streamId)
      .put("p", _streamName);
  }

  /**
   * A missing "d" gives stream id 0, while a missing "a", "s", "t" or "p" throws.
   */
  public DfpAd(JSONObject ad) throws JSONException {
    this(
      ad.getString("a"),
      ad.getString("s"),
      ad.has("c") ? ad.getString("c") : null,
      new Date(ad.getLong("t")),
      ad.getString("p"),
      ad.optInt("d", 0));
  }
}
