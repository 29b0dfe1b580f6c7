package com.quavaren.wallaby.data;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * The listener's position for a stream that asks for it (location_pass): the stream's query
 * parameter names for latitude and longitude, and the position.
 */
public class StreamLocationParameters {
    public final String _latParam;
    public final String _lonParam;
    public final LatLng _latLng;

    public StreamLocationParameters(String latParam, String lonParam, LatLng latLng) {
        _latParam = latParam;
        _lonParam = lonParam;
        _latLng = latLng;
    }

    /**
     * The url with the position added as query parameters, e.g. "http://h/s?lat=1.5&lon=-2.0".
     */
    public String appendTo(String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter(_latParam, String.valueOf(_latLng.latitude))
                .appendQueryParameter(_lonParam, String.valueOf(_latLng.longitude))
                .build().toString();
    }
}
