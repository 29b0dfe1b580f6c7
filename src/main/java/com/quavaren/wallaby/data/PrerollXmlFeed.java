/*
 * Describes a preroll ad feed configured from JSON settings: the XML feed address, the element
 * name of each item, and optional tag settings for web link, link text, audio, image, video and
 * redirect values. The inner request fetches that feed using an item handler built from only the
 * configured tags. It then turns each parsed item into a Preroll that inherits its id, Wi-Fi-only
 * flag and limit from a parent Preroll. A request can only be created from a feed instance,
 * because it reads the feed's fields.
 */
package com.quavaren.wallaby.data;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

public class PrerollXmlFeed {
    public final String _feed;
    public final String _itemName;
    public final XmlTagSettings _webLinkTag;
    public final XmlTagSettings _webLinkTextTag;
    public final XmlTagSettings _audioLinkTag;
    public final XmlTagSettings _imageLinkTag;
    public final XmlTagSettings _videoLinkTag;
    public final XmlTagSettings _redirectTag;
    public final String _redirectYesValue;

    /**
     * Cached handler, null until the first request builds it, then reused by every later request
     * made from this feed.
     */
    public GenericXmlItemHandler _xmlItemHandler;

    // Lazily builds the item handler for all configured tags
    private GenericXmlItemHandler getXmlItemHandler() {
        // Only non-null tags are registered, so the handler extracts exactly the values the
        // settings ask for; the capacity of 6 covers all six optional tags.
        if (_xmlItemHandler == null) {
            ArrayList<ValueIdentifier> tags = new ArrayList<>(6);
            if (_webLinkTag != null) tags.add(_webLinkTag.identifier);
            if (_webLinkTextTag != null) tags.add(_webLinkTextTag.identifier);
            if (_audioLinkTag != null) tags.add(_audioLinkTag.identifier);
            if (_imageLinkTag != null) tags.add(_imageLinkTag.identifier);
            if (_videoLinkTag != null) tags.add(_videoLinkTag.identifier);
            if (_redirectTag != null) tags.add(_redirectTag.identifier);
            _xmlItemHandler = new GenericXmlItemHandler(_itemName, tags, null);
        }

        return _xmlItemHandler;
    }

    /**
     * Each tag object is optional: a missing settings key leaves its field null, and both the
     * handler and the item parsing then skip that tag.
     */
    public PrerollXmlFeed(final JsonObject settings) {
        _feed = Feature.getSettingString(settings, "feed_url");
        _itemName = Feature.getSettingString(settings, "item_name");

        final JsonObject web_link = Feature.getSettingsObject(settings, "web_link");
        _webLinkTag = web_link != null ? new XmlTagSettings(web_link) : null;

        final JsonObject web_text = Feature.getSettingsObject(settings, "web_text");
        _webLinkTextTag = web_text != null ? new XmlTagSettings(web_text) : null;

        final JsonObject audio_link = Feature.getSettingsObject(settings, "audio_link");
        _audioLinkTag = audio_link != null ? new XmlTagSettings(audio_link) : null;

        final JsonObject image_link = Feature.getSettingsObject(settings, "image_link");
        _imageLinkTag = image_link != null ? new XmlTagSettings(image_link) : null;

        final JsonObject video_link = Feature.getSettingsObject(settings, "video_link");
        _videoLinkTag = video_link != null ? new XmlTagSettings(video_link) : null;

        final JsonObject redirect = Feature.getSettingsObject(settings, "redirect");
        _redirectTag = redirect != null ? new XmlTagSettings(redirect) : null;

        // Consulted only when a redirect tag is configured; an item's redirect value must equal
        // this text exactly.
        _redirectYesValue = Feature.getSettingString(settings, "redirect_yes");
    }

    /**
     * Non-static, so it reads the enclosing feed's URL and tag settings and shares its cached
     * handler.
     */
    public class PrerollXmlFeedRequest extends XmlRequest<List<Preroll>> {
        public final Preroll _parentPreroll;

        public PrerollXmlFeedRequest(final Preroll parentPreroll,
                                     final Response.Listener<List<Preroll>> listener,
                                     final Response.ErrorListener errorListener) {
            // The shared handler is built here on the first request, from tag fields that are
            // final and already set by the feed's constructor.
            super(_feed, getXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _parentPreroll = parentPreroll;
        }

        @Override
        public final ArrayList<Preroll> createFromXmlHandler(final XmlItemHandler xmlHandler) {
            // Without a redirect tag the yes-value is forced to null, so every item gets redirect
            // false.
            final boolean hasRedirect = _redirectTag != null;
            final String redirectYesString = hasRedirect ? _redirectYesValue : null;
            final int itemCount = xmlHandler.size();
            final ArrayList<Preroll> adList = new ArrayList<>(itemCount);

            int id;
            String audio;
            String video;
            String link;
            String text;
            String image;
            boolean redirect;

            for (int i = 0; i < itemCount; ++i) {
                // Every item takes the parent's id, so all prerolls produced from one feed share
                // it.
                id = _parentPreroll._id;

                audio = _audioLinkTag != null ? xmlHandler.getValueForIndex(i, _audioLinkTag.identifier) : null;

                video = _videoLinkTag != null ? xmlHandler.getValueForIndex(i, _videoLinkTag.identifier) : null;

                link = _webLinkTag != null ? xmlHandler.getValueForIndex(i, _webLinkTag.identifier) : null;

                text = _webLinkTextTag != null ? xmlHandler.getValueForIndex(i, _webLinkTextTag.identifier) : null;

                // Redirect is true only on an exact match: with yes-value "Y", an item value "Y"
                // gives true, while "y", "yes" or a missing value give false.
                redirect = redirectYesString != null &&
                        redirectYesString.equals(xmlHandler.getValueForIndex(i, _redirectTag.identifier));

                image = _imageLinkTag != null ? xmlHandler.getValueForIndex(i, _imageLinkTag.identifier) : null;

                // Values whose tag is not configured are passed as null; Wi-Fi-only and limit come
                // from the parent unchanged.
                adList.add(new Preroll(id,  _parentPreroll._isWifiOnly, _parentPreroll._limit,
                        audio,  video,  link,  text,  redirect, image));
            }

            return adList;
        }
    }
}
