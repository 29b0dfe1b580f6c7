// Stand-in for Google Play services Maps' GoogleMap (play-services-maps is not served here): a
// plain map that keeps its markers and the my-location flag and reports info-window taps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> _markers = new ArrayList<>();
    private final Runnable _onChange;
    private boolean _myLocationEnabled;
    private OnInfoWindowClickListener _infoWindowClickListener;

    GoogleMap(Runnable onChange) {
        _onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        _markers.add(marker);
        _onChange.run();
        return marker;
    }

    public void clear() {
        _markers.clear();
        _onChange.run();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(_markers);
    }

    public void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        _infoWindowClickListener = listener;
    }

    /** A tap on the marker's info window, as the map view reports it. */
    public void clickInfoWindow(Marker marker) {
        if (_infoWindowClickListener != null) _infoWindowClickListener.onInfoWindowClick(marker);
    }
}
