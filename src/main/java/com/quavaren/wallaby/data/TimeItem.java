package com.quavaren.wallaby.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A timed entry (a show or an event) kept as a favourite. Read back from the JSON FavoriteManager
 * writes: id, t, s, c, i, l, and the start and stop times dt and dp in epoch ms.
 */
public class TimeItem {
    public final String _id;
    public final String _title;
    public final String _subtitle;
    public final String _content;
    public final String _imageLink;
    public final String _link;
    public final Date _startTime;
    public final Date _stopTime;

    public TimeItem(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _title = json.optString("t", null);
        _subtitle = json.optString("s", null);
        _content = json.optString("c", null);
        _imageLink = json.optString("i", null);
        _link = json.optString("l", null);
        _startTime = json.has("dt") ? new Date(json.getLong("dt")) : null;
        _stopTime = json.has("dp") ? new Date(json.getLong("dp")) : null;
    }
}
