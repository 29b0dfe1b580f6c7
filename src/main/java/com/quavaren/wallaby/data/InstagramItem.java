package com.quavaren.wallaby.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One Instagram post from a media list (legacy v1 JSON): its standard-resolution image, author,
 * date (created_time, epoch seconds), caption and web link.
 */
public class InstagramItem {
    public final String _imageLink;
    public final String _userImageLink;
    public final String _userName;
    public final String _link;
    public final String _caption;
    public final Date _date;

    /**
     * @throws JSONException when the image, author, date or link is missing; a missing caption
     *                       gives an empty one
     */
    public InstagramItem(final JSONObject media) throws JSONException {
        _imageLink = media.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
        final JSONObject user = media.getJSONObject("user");
        _userName = user.getString("username");
        _userImageLink = user.optString("profile_picture");
        _link = media.getString("link");
        _date = new Date(media.getLong("created_time") * 1000L);
        final JSONObject caption = media.optJSONObject("caption");
        _caption = caption != null ? caption.optString("text") : "";
    }
}
