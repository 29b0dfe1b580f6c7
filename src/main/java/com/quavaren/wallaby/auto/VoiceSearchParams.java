package com.quavaren.wallaby.auto;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * A voice search as the car passes it: the spoken query and its extras. An empty query asks for
 * anything at all ("play music").
 */
public class VoiceSearchParams {
    public final String query;
    public final boolean isAny;
    /** The kind of media the query names (MediaStore.EXTRA_MEDIA_FOCUS), or null. */
    public final String focus;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        isAny = TextUtils.isEmpty(query);
        focus = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_FOCUS) : null;
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny + " focus=" + focus;
    }
}
