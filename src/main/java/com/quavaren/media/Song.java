/*
 * Playlist entry for a played song, with Parcelable and JSON forms. Identity rests only on artist,
 * title and album, and an empty album is stored as null. writeToParcel and CREATOR must use the
 * same field order, which also matches the eight-argument constructor: artist, title, album, time,
 * image link, stream id, stream name, info link. _shareLink and any later image-link change made
 * through setImageLink are plain mutable state outside equality.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Song extends PlaylistItem implements Parcelable {

  public final String _artistName;
  public final String _title;
  public final String _album;
  public final Date _playedAt;
  public String _imageLink;
  public String _infoLink;
  /** A link to share for this song; not kept in the parcel or JSON. */
  public String _shareLink;
  public final int _streamId;
  public final String _streamName;

  public static final Creator<Song> CREATOR = new Creator<Song>() {
    @Override
    public Song createFromParcel(Parcel in) {
      // The reads follow writeToParcel's order and land positionally on the constructor
      // parameters; reordering either side shifts every field after the change.
      return new Song(in.readString(), in.readString(), in.readString(), new Date(in.readLong()),
        in.readString(), in.readInt(), in.readString(), in.readString());
    }

    @Override
    public Song[] newArray(int size) {
      return new Song[size];
    }
  };

  public Song(int streamId, String artistName, String title, String streamName) {
    // The play time is the moment of construction, and album and links start as null.
    this(artistName, title, null, new Date(), null, streamId, streamName, null);
  }

  public Song(String artistName, String title, String album, Date playedAt, String imageLink, int streamId,
              String streamName, String infoLink) {
    _artistName = artistName;
    _title = title;
    // Empty and null albums both become null, so they compare equal.
    _album = (album == null || album.isEmpty()) ? null : album;
    _playedAt = playedAt;
    _imageLink = imageLink;
    _infoLink = infoLink;
    _streamId = streamId;
    _streamName = streamName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(_artistName);
    dest.writeString(_title);
    dest.writeString(_album);
    // _playedAt must be non-null, both here and in toJson.
    dest.writeLong(_playedAt.getTime());
    dest.writeString(_imageLink);
    dest.writeInt(_streamId);
    dest.writeString(_streamName);
    dest.writeString(_infoLink);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Song song = (Song) o;

    return Objects.equals(_artistName, song._artistName)
            && Objects.equals(_title, song._title)
            && Objects.equals(_album, song._album);

  }

  @Override
  public int hashCode() {
    return Objects.hash(_artistName, _title, _album);
  }

  /**
   * When artist or title is empty, the other is returned alone. Otherwise title and artist fill
   * the format in that order, so "%1$s by %2$s" gives "Title by Artist".
   */
  public String getByLine(String format, Locale locale) {
    if (TextUtils.isEmpty(_artistName)) {
      return _title;
    } else if (TextUtils.isEmpty(_title)) {
      return _artistName;
    } else {
      return String.format(locale, format, _title, _artistName);
    }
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
    return 1;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    // A null album puts no "b" key; on reading, optString("b") gives "", which the constructor
    // turns back into null.
    JSONObject object = (new JSONObject())
      .put("a", _artistName)
      .put("s", _title)
      .put("b", _album)
      .put("t", _playedAt.getTime())
      .put("d", _streamId)
      .put("p", _streamName);
    // Empty links are left out and read back as null.
    if (!TextUtils.isEmpty(_imageLink))
      object.put("i", _imageLink);
    if (!TextUtils.isEmpty(_infoLink))
      object.put("l", _infoLink);
    return object;

  }

  /**
   * A missing "d" gives stream id 0, while a missing "a", "s", "t" or "p" throws.
   */
  public Song(JSONObject playlistItem) throws JSONException {
    this(
      playlistItem.getString("a"),
      playlistItem.getString("s"),
      playlistItem.optString("b"),
      new Date(playlistItem.getLong("t")),
      playlistItem.has("i") ? playlistItem.getString("i") : null,
      playlistItem.optInt("d", 0),
      playlistItem.getString("p"),
      playlistItem.has("l") ? playlistItem.getString("l") : null
    );
  }

  public String getArtistName() {
    return _artistName;
  }

  public String getTitle() {
    return _title;
  }

  public String getImageLink() {
    return _imageLink;
  }

  public void setImageLink(String imageLink) {
    _imageLink = imageLink;
  }

  public String getInfoLink() {
    return _infoLink;
  }

  @Override
  public String toString() {
    return _artistName + ": " + _title;
  }
}
