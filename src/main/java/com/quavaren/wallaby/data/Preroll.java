package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * A stream's preroll: type 1 plays an audio/video link, 8 an Instreamatic ad. Items of an XML
 * preroll feed are built with the parent's id, wifi-only flag and limit.
 */
public class Preroll {
    public final int _id;
    public final int _type;
    public final boolean _isWifiOnly;
    public final int _limit;
    public final String _audioLink;
    public final String _videoLink;
    public final String _webLink;
    public final String _webLinkText;
    public final boolean _isRedirect;
    public final String _imageLink;
    public final InstreamaticSettings _instreamaticSettings;

    public Preroll(final JsonObject json) {
        _id = Feature.getSettingInt(json, "id");
        _type = Feature.getSettingInt(json, "type");
        _isWifiOnly = Feature.getSettingBoolean("wifi_only", json, false);
        _limit = Feature.getSettingInt(json, "limit");
        _audioLink = Feature.getSettingString(json, "audio_link");
        _videoLink = Feature.getSettingString(json, "video_link");
        _webLink = Feature.getSettingString(json, "web_link");
        _webLinkText = Feature.getSettingString(json, "web_text");
        _isRedirect = Feature.getSettingBoolean("redirect", json, false);
        _imageLink = Feature.getSettingString(json, "image_link");
        final JsonObject instreamatic = Feature.getSettingsObject(json, "instreamatic");
        _instreamaticSettings = instreamatic != null ? new InstreamaticSettings(instreamatic) : null;
    }

    public Preroll(final int id, final boolean isWifiOnly, final int limit, final String audioLink, final String videoLink,
                   final String webLink, final String webLinkText, final boolean isRedirect, final String imageLink) {
        _id = id;
        _type = 1;
        _isWifiOnly = isWifiOnly;
        _limit = limit;
        _audioLink = audioLink;
        _videoLink = videoLink;
        _webLink = webLink;
        _webLinkText = webLinkText;
        _isRedirect = isRedirect;
        _imageLink = imageLink;
        _instreamaticSettings = null;
    }
}
