package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.util.Linkify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One post of a Facebook page as the Graph API gives it. The natural order is newest first. The
 * message (or, without one, the description) has its web links as URL spans. It is parcelled as
 * its JSON; _comments is filled by the post screen.
 */
public class FacebookPost implements Parcelable, Comparable<FacebookPost> {
    public static final Creator<FacebookPost> CREATOR = new Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel in) {
            try {
                return new FacebookPost(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };

    public final String _id;
    public final String _userId;
    public final String _userName;
    public final CharSequence _message;
    public final String _picture;
    public final String _fullPicture;
    public final String _link;
    public final String _type;
    public final Date _date;
    public final int _numLikes;
    public final int _numComments;
    public final int _numShares;
    public final JSONObject _jsonObject;
    public List<Comment> _comments;

    /**
     * @throws JSONException when the id, author or created_time is missing or the date is not a
     *                       Graph date ("2024-03-01T08:00:00+0000")
     */
    public FacebookPost(final JSONObject post) throws JSONException {
        _jsonObject = post;
        _id = post.getString("id");
        final JSONObject from = post.getJSONObject("from");
        _userId = from.getString("id");
        _userName = from.optString("name");
        final SpannableString message = new SpannableString(post.optString("message", post.optString("description")));
        Linkify.addLinks(message, Linkify.WEB_URLS);
        _message = message;
        _picture = post.optString("picture");
        _fullPicture = post.optString("full_picture");
        _link = post.optString("link");
        _type = post.optString("type");
        _date = parseDate(post.getString("created_time"));
        _numLikes = count(post.optJSONObject("likes"));
        _numComments = count(post.optJSONObject("comments"));
        final JSONObject shares = post.optJSONObject("shares");
        _numShares = shares != null ? shares.optInt("count") : 0;
    }

    /** The summary's total_count when given, else the number of items in data. */
    private static int count(JSONObject edge) {
        if (edge == null) return 0;
        final JSONObject summary = edge.optJSONObject("summary");
        if (summary != null && summary.has("total_count")) return summary.optInt("total_count");
        final JSONArray data = edge.optJSONArray("data");
        return data != null ? data.length() : 0;
    }

    static Date parseDate(String date) throws JSONException {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date);
        } catch (ParseException e) {
            throw new JSONException("Invalid date: " + date);
        }
    }

    @Override
    public int compareTo(FacebookPost another) {
        return another._date.compareTo(_date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_jsonObject.toString());
    }

    /** A comment on a post: its author, text and date, and whether the signed-in user may remove it. */
    public static class Comment {
        public final String id;
        public final String userId;
        public final String userName;
        public final String message;
        public final Date date;
        public final boolean canRemove;

        public Comment(final JSONObject comment) throws JSONException {
            id = comment.getString("id");
            final JSONObject from = comment.optJSONObject("from");
            userId = from != null ? from.optString("id") : "";
            userName = from != null ? from.optString("name") : "";
            message = comment.optString("message");
            date = parseDate(comment.getString("created_time"));
            canRemove = comment.optBoolean("can_remove");
        }
    }

    /** A profile named in a post's story: where its name starts in the story, and its length. */
    public static class StoryTag {
        public final int offset;
        public final int length;

        public StoryTag(final JSONObject tag) throws JSONException {
            offset = tag.getInt("offset");
            length = tag.getInt("length");
        }
    }
}
