/*
 * Loads a list of places from an XML feed, where each field's element is configured per tag, and
 * shows them in a LocationDirectoryFragment that gets this feature in its arguments. getRequest
 * builds a Volley request whose parser turns each feed item into a LocationItem. When both
 * latitude and longitude placeholders are set, requiresLocation is true, the location-free
 * getRequest returns null, and the caller must supply a LatLng so the URL can be filled in.
 * Requests made with a location compute distances and sort their results. Requests made without
 * one store their results in a static cache keyed by feature id. Each request constructor calls
 * buildItemHandler, which can replace _idTag on this feature.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.LocationDirectoryFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class LocationDirectory extends Feature {
    private static final String TAG = "LocationDirectory";

    /**
     * Passed to GenericXmlItemHandler as the name of the element that encloses one item.
     */
    public String _itemTagName;
    /**
     * Each tag field says where a LocationItem value is read; a null tag leaves that value null,
     * except latitude and longitude, which createFromXmlHandler always reads.
     */
    public XmlTagSettings _idTag;
    public XmlTagSettings _nameTag;
    public XmlTagSettings _linkTag;
    public XmlTagSettings _subtitleTag;
    public XmlTagSettings _descriptionTag;
    public XmlTagSettings _addressTag;
    public XmlTagSettings _phoneTag;
    public XmlTagSettings _imageTag;
    public XmlTagSettings _latitudeTag;
    public XmlTagSettings _longitudeTag;
    /**
     * Text of the form "lat,lng", parsed lazily by getDefaultLocation into _defaultLocationLatLng.
     */
    public String _defaultLocation;
    public LatLng _defaultLocationLatLng;
    public String _titleText;
    public String _titleImageLink;
    public int _maxDistance;
    public boolean _isMiles;
    /**
     * Substrings of _feed that are replaced with the device coordinates; requiresLocation is true
     * only when both are non-empty.
     */
    public String _latitudePlaceholder;
    public String _longitudePlaceholder;
    public int _pinColor;
    public int _titleBackgroundColor;
    public int _titleColor;
    public String _feed;

    /**
     * Shared by all instances and keyed by feature _id, so features with the same id overwrite
     * each other's entry; __cacheAge holds the System.currentTimeMillis of each store, and both
     * maps are written under the __cache lock.
     */
    public static final LocationItemLruCache __cache = new LocationItemLruCache();
    public static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

    public LocationDirectory() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        throw new NullPointerException();
    }

    public LocationDirectory(int id,
                              String name,
                              FeatureType type,
                              DisplayType displayType,
                              String image,
                              List<String> deepLinks,
                              String userLevel,
                              int order,
                              DetailDisplayType detailDisplayType,
                              int parent,
                              JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel,
                order, detailDisplayType, parent, settings);
    }

    @Override
    public final Fragment fragmentForContainer(@NonNull FeatureSupportInterface featureSupport, boolean forItem) {
        // The fragment receives this feature as a parcelable under the
        // "com.quavaren.wallaby.feature" key. forItem is not used.
        final LocationDirectoryFragment fragment = new LocationDirectoryFragment();
        // The args hold only the feature, stored as a parcelable under the key the fragment reads.
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", this);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport) {
        // For EXTERNAL detail display only an error is logged, and no fragment is shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            final LocationDirectoryFragment fragment = new LocationDirectoryFragment();
            Bundle args = new Bundle(1);
            args.putParcelable("com.quavaren.wallaby.feature", this);
            fragment.setArguments(args);
            featureSupport.showFeatureFragment(this, fragment);
        } else {
            Log.e(TAG, "Location Directory Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Parses once and keeps the result, e.g. "40.5, -73.25" splits into two trimmed parts giving
     * LatLng(40.5, -73.25). Text with more or fewer than one comma, or a non-numeric part, leaves
     * the field null, so parsing is tried again on the next call.
     */
    public final LatLng getDefaultLocation() {
        if (_defaultLocationLatLng == null && !TextUtils.isEmpty(_defaultLocation)) {
            String[] latLngStrings = _defaultLocation.split(",");
            if (latLngStrings.length == 2) {
                try {
                    _defaultLocationLatLng = new LatLng(Double.parseDouble(latLngStrings[0].trim()),
                            Double.parseDouble(latLngStrings[1].trim()));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Error parsing default location: " + e.getMessage(), e);
                }
            }
        }

        return _defaultLocationLatLng;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an unset placeholder never forces a location.
     */
    public final boolean requiresLocation() {
        return !TextUtils.isEmpty(_latitudePlaceholder) && !TextUtils.isEmpty(_longitudePlaceholder);
    }

    /**
     * Returns null when the feed needs coordinates; callers must then use the overload that takes
     * a LatLng.
     */
    public final Request<?> getRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
        return requiresLocation() ? null : new LocationDirectoryRequest(listener, errorListener);
    }

    /**
     * Always builds a location-aware request, even if no placeholders are configured, so the
     * results get distances and are sorted.
     */
    public final Request<?> getRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
        return new LocationDirectoryRequest(location, listener, errorListener);
    }

    /**
     * Inner class that reads the outer feature's tag settings, _feed and _id; a null _location
     * selects the cached, unsorted path in createFromXmlHandler.
     */
    public class LocationDirectoryRequest extends XmlRequest<List<LocationItem>> {

        public final LatLng _location;

        public LocationDirectoryRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
            // buildItemHandler runs for each new request and may swap the outer _idTag before
            // items are read.
            super(_feed, buildItemHandler(LocationDirectory.this), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = null;
        }

        public LocationDirectoryRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
            // String.replace substitutes every occurrence; for example, a feed with placeholders
            // "LAT" and "LNG" and location (12.5, -3.25) gets "12.5" and "-3.25" written in.
            super(_feed.replace(_latitudePlaceholder, String.valueOf(location.latitude)).replace(_longitudePlaceholder, String.valueOf(location.longitude)),
                    buildItemHandler(LocationDirectory.this), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = location;
        }

        @NonNull
        @Override
        public final ArrayList<LocationItem> createFromXmlHandler(@NonNull XmlItemHandler itemHandler) {
            int itemCount = itemHandler.size();
            ArrayList<LocationItem> result = new ArrayList<>(itemCount);
            for (int i = 0; i < itemCount; i++) {
                try {
                    String link = (_linkTag != null)
                            ? itemHandler.getValueForIndex(i, _linkTag.identifier)
                            : null;
                    if (link != null && Uri.parse(link).getScheme() == null) {
                        link = "http://" + link;
                    }
                    // A non-numeric coordinate throws NumberFormatException, which is caught
                    // below, so that item is skipped.
                    double latitude = Double.parseDouble(itemHandler.getValueForIndex(i, _latitudeTag.identifier));
                    double longitude = Double.parseDouble(itemHandler.getValueForIndex(i, _longitudeTag.identifier));
                    LatLng location = new LatLng(latitude, longitude);
                    String id = (_idTag != null)
                            ? itemHandler.getValueForIndex(i, _idTag.identifier)
                            : null;
                    String name = (_nameTag != null)
                            ? itemHandler.getValueForIndex(i, _nameTag.identifier)
                            : null;
                    String subtitle = (_subtitleTag != null)
                            ? itemHandler.getValueForIndex(i, _subtitleTag.identifier)
                            : null;
                    String description = (_descriptionTag != null)
                            ? itemHandler.getValueForIndex(i, _descriptionTag.identifier)
                            : null;
                    String address = (_addressTag != null)
                            ? itemHandler.getValueForIndex(i, _addressTag.identifier)
                            : null;
                    String phone = (_phoneTag != null)
                            ? itemHandler.getValueForIndex(i, _phoneTag.identifier)
                            : null;
                    String imageLink = (_imageTag != null)
                            ? itemHandler.getValueForIndex(i, _imageTag.identifier)
                            : null;
                    LocationItem item = new LocationItem(id, name, link, subtitle, description, address, phone, location, imageLink);
                    if (_location != null) {
                        float[] results = new float[1];
                        // distanceBetween writes the distance in meters into results[0]; _isMiles
                        // is not applied here.
                        Location.distanceBetween(location.latitude, location.longitude, _location.latitude, _location.longitude, results);
                        item._distance = results[0];
                    }
                    result.add(item);
                } catch (NumberFormatException nfe) {
                    Log.w(TAG, "NumberFormatException parsing location: " + nfe.getMessage(), nfe);
                }
            }

            if (_location != null) {
                // Sorts using LocationItem's own Comparable ordering; results made with a location
                // are never put in the cache.
                Collections.sort(result);
            } else {
                // The lock keeps the list and its timestamp in step for readers that also lock
                // __cache.
                synchronized (__cache) {
                    __cache.put(_id, result);
                    __cacheAge.put(_id, System.currentTimeMillis());
                }
            }

            return result;
        }
    }

    /**
     * sizeOf counts items, so the capacity of 1000 is the total number of LocationItems across all
     * cached lists. For example, caching lists of 600 and then 500 items goes over 1000, so the
     * least recently used list is evicted.
     */
    public static class LocationItemLruCache extends LruCache<Integer, List<LocationItem>> {
        public LocationItemLruCache() {
            super(1000);
        }

        @Override
        public final int sizeOf(Integer key, List<LocationItem> value) {
            return value != null ? value.size() : 0;
        }
    }

    // Collects the identifiers of all configured tags; the id tag is only added on its own
    // when it doesn't share its identifier with one of the other tags.
    private static GenericXmlItemHandler buildItemHandler(LocationDirectory feature) {
        // Keys are added in the order of the checks below, and each configured tag adds its
        // identifier.
        ArrayList<ValueIdentifier> keys = new ArrayList<>(10);
        boolean idKeyClaimed = false;
        if (feature._nameTag != null) {
            keys.add(feature._nameTag.identifier);
            // When the id and name identifiers are equal, _idTag is replaced by a clone that holds
            // the name tag's identifier instance, so both tags point at the same key in the list.
            // idKeyClaimed lets only the first matching tag do this, and it stops the id
            // identifier from being added again at the end.
            if (feature._idTag != null && feature._nameTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._nameTag.identifier);
            }
        }
        if (feature._imageTag != null) {
            keys.add(feature._imageTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._imageTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._imageTag.identifier);
            }
        }
        if (feature._subtitleTag != null) {
            keys.add(feature._subtitleTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._subtitleTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._subtitleTag.identifier);
            }
        }
        if (feature._descriptionTag != null) {
            keys.add(feature._descriptionTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._descriptionTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._descriptionTag.identifier);
            }
        }
        if (feature._addressTag != null) {
            keys.add(feature._addressTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._addressTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._addressTag.identifier);
            }
        }
        if (feature._latitudeTag != null) {
            keys.add(feature._latitudeTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._latitudeTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._latitudeTag.identifier);
            }
        }
        if (feature._longitudeTag != null) {
            keys.add(feature._longitudeTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._longitudeTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._longitudeTag.identifier);
            }
        }
        if (feature._phoneTag != null) {
            keys.add(feature._phoneTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._phoneTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._phoneTag.identifier);
            }
        }
        if (feature._linkTag != null) {
            keys.add(feature._linkTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._linkTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._linkTag.identifier);
            }
        }
        if (feature._imageTag != null) {
            keys.add(feature._imageTag.identifier);
            if (!idKeyClaimed && feature._idTag != null && feature._imageTag.identifier.equals(feature._idTag.identifier)) {
                idKeyClaimed = true;
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._imageTag.identifier);
            }
        }
        // An id tag that matches no other tag adds its own identifier last, so each of its values
        // is read under a key of its own.
        if (!idKeyClaimed && feature._idTag != null) {
            keys.add(feature._idTag.identifier);
        }

        return new GenericXmlItemHandler(feature._itemTagName, keys, null);
    }
}
