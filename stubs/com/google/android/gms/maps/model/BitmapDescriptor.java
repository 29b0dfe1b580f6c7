// Stand-in for Google Play services Maps' BitmapDescriptor (play-services-maps is not served here):
// a pin of one hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float _hue;

    BitmapDescriptor(float hue) {
        _hue = hue;
    }
}
