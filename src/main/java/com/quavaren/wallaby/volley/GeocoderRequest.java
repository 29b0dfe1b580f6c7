/*
 * Turns a geocoding JSON reply into a place name and coordinates, using only the first result. A
 * status other than "OK" or an empty results array gives null. Otherwise the address components
 * supply a city from "locality" and a state from "administrative_area_level_1", and the name
 * becomes "city, state", either one alone, or null. The coordinates under geometry.location are
 * required, and a JSONException is thrown when they are missing.
 */
package com.quavaren.wallaby.volley;

import android.text.TextUtils;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderRequest extends JsonObjectRequest {

    @Override
    public final Object createFromJsonObject(JSONObject response) throws JSONException {
        if (!"OK".equals(response.getString("status"))) {
            return null;
        }
        JSONArray results = response.getJSONArray("results");
        if (results.length() <= 0) {
            return null;
        }
        JSONObject result = results.getJSONObject(0);
        JSONArray addresses = result.optJSONArray("address_components");
        String city = null;
        String state = null;
        if (addresses != null) {
            // Both loops stop as soon as city and state are set, so a later component of the same
            // type never replaces an earlier one.
            for (int i = 0, l = addresses.length(); i < l && (city == null || state == null); i++) {
                JSONObject component = addresses.getJSONObject(i);
                JSONArray types = component.getJSONArray("types");
                for (int j = 0, t = types.length(); j < t && (city == null || state == null); j++) {
                    String type = types.getString(j);
                    if ("locality".equals(type)) {
                        city = component.getString("long_name");
                    } else if ("administrative_area_level_1".equals(type)) {
                        // Prefers the short form such as "TX" and falls back to long_name when
                        // short_name is absent or empty.
                        state = component.optString("short_name");
                        if (TextUtils.isEmpty(state)) {
                            state = component.getString("long_name");
                        }
                    }
                }
            }
        }
        String name;
        // City "Austin" with state "TX" gives "Austin, TX"; a state alone gives "TX"; neither
        // leaves the name null.
        if (!TextUtils.isEmpty(city)) {
            if (!TextUtils.isEmpty(state)) {
                name = city + ", " + state;
            } else {
                name = city;
            }
        } else if (!TextUtils.isEmpty(state)) {
            name = state;
        } else {
            name = null;
        }
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        return new GeocodeResult(name, new LatLng(location.getDouble("lat"), location.getDouble("lng")));
    }

    public GeocoderRequest(int method, String url, String jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * Carries the possibly null place name and the point, both fixed at construction.
     */
    public static class GeocodeResult {
        public final String _name;
        public final LatLng _location;

        public GeocodeResult(String name, LatLng location) {
            _name = name;
            _location = location;
        }
    }
}
