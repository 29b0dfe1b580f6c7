/*
 * Builds an immutable description of one audio stream from a Gson object. It covers the display
 * name and image, high- and low-bandwidth URLs in two formats, metadata display rules, share
 * links, an optional preroll ad, optional Triton values and location-passing settings. Missing
 * keys fall back to defaults, and the nested optional settings are discarded when incomplete.
 * TritonValues only reads its own keys, and the stream decides whether to keep them.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Stream {
    public final int _id;
    public final String _name;
    public final String _imageLink;
    public final boolean _isImageScaleFill;
    public final String _url;
    public final String _urlLowBandwidth;
    public final String _aacUrl;
    public final String _aacUrlLowBandwidth;
    public final boolean _hasAlbumArt;
    public final String _playingDisplayText;
    public final String _stoppedDisplayText;
    public final String _metadataDelimiter;
    public final boolean _isArtistFirst;
    public final String _alternateShareLink;
    public final String _tuneGenieLink;
    public final boolean _excludeFromAuto;
    public final Preroll _preroll;
    public final TritonValues _tritonValues;

    public final boolean promptForLocation;
    public final boolean isLocationEnabled;
    public final String latParam;
    public final String lonParam;

    /**
     * Treats a missing key and an empty string alike, returning null for both, so callers only
     * need to test for null; "" gives null and "x" gives "x".
     */
    public static String getJsonStringEmptyIsNull(final JsonObject json, final String key) {
        final JsonElement value = json.get(key);
        final String s = value == null ? null : value.getAsString();
        return s != null && s.isEmpty() ? null : s;
    }

    public Stream(final JsonObject json) {
        JsonElement value;

        value = json.get("id");
        _id = value == null ? 0 : value.getAsInt();

        value = json.get("name");
        _name = value == null ? "" : value.getAsString();

        value = json.get("image");
        _imageLink = value == null ? null : value.getAsString();

        value = json.get("image_scale");
        // Only the exact value "fill" sets the flag; any other or missing value leaves it false.
        _isImageScaleFill = "fill".equals(value == null ? null : value.getAsString());

        _url = getJsonStringEmptyIsNull(json, "stream_hq");

        _urlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_lq");

        _aacUrl = getJsonStringEmptyIsNull(json, "stream_aac_hq");

        _aacUrlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_aac_lq");

        value = json.get("pull_art");
        _hasAlbumArt = value != null && value.getAsBoolean();

        value = json.get("play_display");
        _playingDisplayText = value == null ? "" : value.getAsString();

        value = json.get("stop_display");
        _stoppedDisplayText = value == null ? "" : value.getAsString();

        value = json.get("meta_delimiter");
        _metadataDelimiter = value == null ? "" : value.getAsString();

        value = json.get("meta_order");
        // A missing meta_order counts as 1, so artist-first is the default; a value of 2 or 0
        // gives false.
        _isArtistFirst = 1 == (value == null ? 1 : value.getAsInt());

        value = json.get("share_link");
        _alternateShareLink = value == null ? null : value.getAsString();

        value = json.get("tune_genie");
        _tuneGenieLink = value == null ? null : value.getAsString();

        value = json.get("exclude_from_auto");
        _excludeFromAuto = value != null && value.getAsBoolean();

        // Preroll is kept only when it has both an id and a type
        JsonObject object = null;
        value = json.get("preroll");
        if (value != null) {
            object = value.getAsJsonObject();
        }

        Preroll preroll = object != null ? new Preroll(object) : null;
        // A preroll whose id or type is 0 counts as absent, so an object with id 5 and type 0
        // yields null.
        _preroll = preroll != null && (preroll._id == 0 || preroll._type == 0) ? null : preroll;

        object = null;
        value = json.get("triton_values");
        if (value != null) {
            object = value.getAsJsonObject();
        }

        TritonValues tritonValues = object != null ? new TritonValues(object) : null;
        // Tap id, domain and sync size may be null without the values being discarded.
        _tritonValues = tritonValues != null &&
                (tritonValues.stationId == null ||
                        tritonValues.broadcasterId == null ||
                        tritonValues.callSign == null) ? null : tritonValues;

        value = json.get("location_pass");
        final String locationMode = value == null ? null : value.getAsString();

        // "prompt" sets promptForLocation, "passive" leaves it false, and both go on to read the
        // latitude and longitude keys; any other mode, or no mode, turns location off.
        if (locationMode != null) {
            if ("prompt".equals(locationMode)) {
                promptForLocation = true;
            } else if ("passive".equals(locationMode)) {
                promptForLocation = false;
            } else {
                promptForLocation = false;
                latParam = null;
                lonParam = null;
                isLocationEnabled = false;

                // The early return is allowed because every other final field was already assigned
                // above this point.
                return;
            }

            value = json.get("location_latitude");
            latParam = value == null ? null : value.getAsString();
            value = json.get("location_longitude");
            lonParam = value == null ? null : value.getAsString();
            // Location is enabled only when both the latitude and longitude values are present;
            // either one alone leaves it off.
            isLocationEnabled = latParam != null && lonParam != null;
        } else {
            promptForLocation = false;
            latParam = null;
            lonParam = null;
            isLocationEnabled = false;
        }
    }

    /**
     * Triton values read from the stream's settings. A stream keeps them only when the station id,
     * broadcaster id and call sign are all present.
     */
    public static class TritonValues {
        public final String stationId;
        public final String broadcasterId;
        public final String callSign;
        public final String tapId;
        public final String cmodDomain;
        public final String syncSize;

        /**
         * Each key is optional and maps to null when absent.
         */
        public TritonValues(JsonObject json) {
            JsonElement value = json.get("station_id_key");
            stationId = value == null ? null : value.getAsString();

            value = json.get("app_id_key");
            // unused
            if (value != null) {
                value.getAsString();
            }

            value = json.get("broadcaster_id_key");
            broadcasterId = value == null ? null : value.getAsString();

            value = json.get("call_sign_key");
            callSign = value == null ? null : value.getAsString();

            value = json.get("tap_id");
            tapId = value == null ? null : value.getAsString();

            value = json.get("cmod_domain");
            cmodDomain = value == null ? null : value.getAsString();

            value = json.get("ad_sync");
            if (value != null) {
                value.getAsBoolean();
            }

            value = json.get("sync_size");
            syncSize = value != null ? value.getAsString() : null;
        }
    }
}
