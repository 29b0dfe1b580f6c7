/*
 * A place from a location directory feed, made parcelable so it can move between screens and
 * sortable by distance. The constructor sets every field except _distance, which callers assign
 * later. The parcel carries the LatLng as two doubles and _distance after the image link. CREATOR
 * must read back in exactly that order.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * One place of a location directory feed. _distance is in metres from the user, when known;
 * places sort nearest first.
 */
public class LocationItem implements Parcelable, Comparable<LocationItem> {
    public static final Creator<LocationItem> CREATOR = new Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel in) {
            final LocationItem item = new LocationItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), new LatLng(in.readDouble(), in.readDouble()),
                    in.readString());
            // _distance is not a constructor argument, so it is restored after construction, as
            // the last value written.
            item._distance = in.readFloat();
            return item;
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    public final String _id;
    public final String _name;
    public final String _link;
    public final String _subtitle;
    public final String _description;
    public final String _address;
    public final String _phone;
    public final LatLng _location;
    public final String _imageLink;
    /**
     * Mutable and 0 until a distance is computed, so a place with no distance set sorts as
     * nearest.
     */
    public float _distance;

    public LocationItem(String id, String name, String link, String subtitle, String description, String address,
                        String phone, LatLng location, String imageLink) {
        _id = id;
        _name = name;
        _link = link;
        _subtitle = subtitle;
        _description = description;
        _address = address;
        _phone = phone;
        _location = location;
        _imageLink = imageLink;
    }

    @Override
    public int compareTo(@NonNull LocationItem another) {
        // Ascending by distance. For 120.5 m against 80 m the result is positive, so the 80 m
        // place comes first.
        return Float.compare(_distance, another._distance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_link);
        dest.writeString(_subtitle);
        dest.writeString(_description);
        dest.writeString(_address);
        dest.writeString(_phone);
        // _location must be non-null here. Latitude is written before longitude to match the
        // LatLng rebuilt in createFromParcel.
        dest.writeDouble(_location.latitude);
        dest.writeDouble(_location.longitude);
        dest.writeString(_imageLink);
        dest.writeFloat(_distance);
    }
}
