package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of an RSS, podcast or video feed. Content is never null ("" when the feed has none),
 * and the date is never null (the epoch when the feed has none). Natural order is newest first.
 * Favourites and downloads store it as toJson() and rebuild it with FeedItem(JSONObject).
 */
public final class FeedItem implements Parcelable, Comparable<FeedItem>, Shareable {
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), new Date(in.readLong()));
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    public final String _id;
    public final String _title;
    public final String _subtitle;
    public final String _author;
    public final @NonNull String _content;
    public final String _imageLink;
    public final String _mediaLink;
    public final String _link;
    public final @NonNull Date _date;

    /**
     * The id falls back to the link, then the media link, then the title, so it is never null.
     */
    public FeedItem(String id, String title, String subtitle, String author, String content, String imageLink,
                    String mediaLink, String link, Date date) {
        _id = firstNonEmpty(id, link, mediaLink, title);
        _title = title;
        _subtitle = subtitle;
        _author = author;
        _content = content != null ? content : "";
        _imageLink = imageLink;
        _mediaLink = mediaLink;
        _link = link;
        _date = date != null ? date : new Date(0);
    }

    public FeedItem(JSONObject json) throws JSONException {
        this(json.getString("id"), json.optString("t", null), json.optString("s", null), json.optString("a", null),
                json.optString("c", null), json.optString("i", null), json.optString("m", null),
                json.optString("l", null), new Date(json.optLong("dt", 0)));
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * @return the enclosure or media URL (or YouTube id), trimmed; "" when the item has none
     */
    public String getMediaLink() {
        return _mediaLink != null ? _mediaLink.trim() : "";
    }

    /**
     * @return the date in the given format, or "" when the feed gave no date
     */
    public String getDateString(SimpleDateFormat format) {
        return _date.getTime() == 0 ? "" : format.format(_date);
    }

    /**
     * @return the item as JSON (keys id, t, s, a, c, i, m, l, dt), or null when it can't be written
     */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", _id).putOpt("t", _title).putOpt("s", _subtitle).putOpt("a", _author)
                    .put("c", _content).putOpt("i", _imageLink).putOpt("m", _mediaLink).putOpt("l", _link)
                    .put("dt", _date.getTime());
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getSubject() {
        return _title;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public int compareTo(FeedItem another) {
        return another._date.compareTo(_date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedItem)) return false;
        FeedItem other = (FeedItem) o;
        return _id.equals(other._id) && Objects.equals(_title, other._title) && Objects.equals(_subtitle, other._subtitle)
                && Objects.equals(_author, other._author) && _content.equals(other._content)
                && Objects.equals(_imageLink, other._imageLink) && Objects.equals(_mediaLink, other._mediaLink)
                && Objects.equals(_link, other._link) && _date.equals(other._date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, _title, _subtitle, _author, _content, _imageLink, _mediaLink, _link, _date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_subtitle);
        dest.writeString(_author);
        dest.writeString(_content);
        dest.writeString(_imageLink);
        dest.writeString(_mediaLink);
        dest.writeString(_link);
        dest.writeLong(_date.getTime());
    }
}
