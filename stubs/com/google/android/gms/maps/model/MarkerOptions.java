// Stand-in for Google Play services Maps' MarkerOptions (play-services-maps is not served here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng _position;
    String _title;
    String _snippet;
    BitmapDescriptor _icon;

    public MarkerOptions position(LatLng position) {
        // A null position is stored here, unlike the Maps SDK, which throws.
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }
}
