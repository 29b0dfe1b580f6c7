// Stand-in for Google Play services Maps' Marker (play-services-maps is not served here).
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class Marker {
    private final MarkerOptions _options;
    private Object _tag;

    public Marker(MarkerOptions options, Object map) {
        _options = options;
    }

    public LatLng getPosition() {
        return _options._position;
    }

    public String getTitle() {
        return _options._title;
    }

    public String getSnippet() {
        return _options._snippet;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }

    /** The pin's colour (the default pin is red). */
    public int getColor() {
        return _options._icon != null ? Color.HSVToColor(new float[]{_options._icon._hue, 1f, 0.8f}) : Color.RED;
    }
}
