package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * A stream's preroll: type 1 plays its audio/video/web/image links, 2 one item of its XML feed,
 * 3 a DFP (IMA) video ad from its video link, 4 a XAPP ad, 5 a Triton interstitial, 8 an
 * Instreamatic ad. Items of an XML preroll feed are built with the parent's id, wifi-only flag and
 * limit.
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
    /** Requested once the preroll has played (PrerollManager.confirm). */
    public final String _confirmationLink;
    /** The feed a type 2 preroll takes its items from. */
    public final PrerollXmlFeed _xmlFeed;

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
        _confirmationLink = Feature.getSettingString(json, "confirmation_link");
        final JsonObject feed = Feature.getSettingsObject(json, "feed");
        _xmlFeed = feed != null ? new PrerollXmlFeed(feed) : null;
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
        _confirmationLink = null;
        _xmlFeed = null;
    }
}
