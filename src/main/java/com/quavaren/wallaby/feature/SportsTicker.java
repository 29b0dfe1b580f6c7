/*
 * Defines a feature that shows game scores from an XML feed. getFeedRequest builds the feed URL,
 * optionally with a random query parameter, and returns a ScoresRequest. That request's item
 * handler is built from the item tag name and the distinct identifiers of the configured tags, and
 * createFromXmlHandler turns each parsed item into a SportsScore. The tag, status and name-map
 * fields are read both when the request is built and when its response is parsed, so they need to
 * be set before getFeedRequest is called.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.SportsTickerFragment;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Game scores from an XML feed, one at a time. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class SportsTicker extends Feature {
    /**
     * Must be non-null whenever _useRandomNumber is true, because getFeedRequest calls it only in
     * that case.
     */
    public Random _random;
    public String _feed;
    public boolean _useRandomNumber;
    public int _sportColor;
    public int _winnerColor;
    /**
     * Compared against the status tag value, ignoring case. A status that matches neither this nor
     * _statusPregame leaves both flags false.
     */
    public String _statusFinal;
    public String _statusPregame;
    /**
     * Maps raw sport values from the feed to display names. Only primitive entries are used; see
     * sportName.
     */
    public JsonObject _sportNameMap;
    public String _itemTagName;
    public XmlTagSettings _sportTag;
    public XmlTagSettings _homeNameTag;
    public XmlTagSettings _homeAliasTag;
    public XmlTagSettings _homeScoreTag;
    public XmlTagSettings _awayNameTag;
    public XmlTagSettings _awayAliasTag;
    public XmlTagSettings _awayScoreTag;
    public XmlTagSettings _statusTag;
    public XmlTagSettings _timeTag;
    public XmlTagSettings _dateTag;

    public SportsTicker(int id, String name, FeatureType type, DisplayType displayType, String image,
                        List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                        JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return FeatureActions.withFeature(new SportsTickerFragment(), "com.quavaren.wallaby.FEATURE", this);
    }

    /**
     * A fresh request for the scores feed; with random_number a random query value keeps caches
     * from answering with an old copy.
     */
    public Request<?> getFeedRequest(final Response.Listener<List<SportsScore>> listener,
                                     final Response.ErrorListener errorListener) {
        String url = _feed;
        if (_useRandomNumber) {
            // Appends with & when the URL already has a query, otherwise with ?. For example,
            // "feed.xml?x=1" becomes "feed.xml?x=1&random=42" and "feed.xml" becomes
            // "feed.xml?random=42". nextInt(Integer.MAX_VALUE) yields 0 to 2147483646.
            url += (url.contains("?") ? "&" : "?") + "random=" + _random.nextInt(Integer.MAX_VALUE);
        }
        return new ScoresRequest(url, listener, errorListener);
    }

    /**
     * Display name of a sport: its entry in sport_name_map, else the feed's own value.
     */
    public String sportName(final String value) {
        // Looks up only when both the map and the value exist, so a null value comes back as null.
        final JsonElement mapped = _sportNameMap != null && value != null ? _sportNameMap.get(value) : null;
        // A missing key or a non-primitive entry (object, array or JSON null) falls back to the
        // raw value. With the map {"nfl": "Football"}, "nfl" gives "Football" and "mlb" stays
        // "mlb".
        return mapped != null && mapped.isJsonPrimitive() ? mapped.getAsString() : value;
    }

    private XmlTagSettings[] tags() {
        // Entries are null for tags that are not configured. Order matters only in that
        // buildItemHandler keeps the first occurrence of each identifier.
        return new XmlTagSettings[]{_sportTag, _homeNameTag, _homeAliasTag, _homeScoreTag, _awayNameTag,
                _awayAliasTag, _awayScoreTag, _statusTag, _timeTag, _dateTag};
    }

    private static String value(final XmlItemHandler handler, final int index, final XmlTagSettings tag) {
        // An unset tag yields null without querying the handler, so the SportsScore field tied to
        // an absent tag stays null.
        return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
    }

    /**
     * The scores feed: one SportsScore per item element, read through the feature's tags.
     */
    public class ScoresRequest extends XmlRequest<List<SportsScore>> {
        public ScoresRequest(final String url, final Response.Listener<List<SportsScore>> listener,
                             final Response.ErrorListener errorListener) {
            // buildItemHandler runs during construction, so the identifiers are fixed when the
            // request is created. createFromXmlHandler reads the tag fields again when the
            // response is parsed.
            super(url, buildItemHandler(), listener, errorListener);
        }

        @Override
        public final ArrayList<SportsScore> createFromXmlHandler(final XmlItemHandler handler) {
            // The same index i addresses one item across every tag lookup in this pass.
            final int count = handler.size();
            final ArrayList<SportsScore> scores = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final SportsScore score = new SportsScore();
                score._sportName = sportName(value(handler, i, _sportTag));
                final String status = value(handler, i, _statusTag);
                // equalsIgnoreCase returns false for a null argument, so an unset _statusFinal or
                // _statusPregame simply leaves that flag false.
                score._isFinal = status != null && status.equalsIgnoreCase(_statusFinal);
                score._isPregame = status != null && status.equalsIgnoreCase(_statusPregame);
                score._homeTeamName = value(handler, i, _homeNameTag);
                score._homeTeamAlias = value(handler, i, _homeAliasTag);
                score._homeTeamScore = value(handler, i, _homeScoreTag);
                score._awayTeamName = value(handler, i, _awayNameTag);
                score._awayTeamAlias = value(handler, i, _awayAliasTag);
                score._awayTeamScore = value(handler, i, _awayScoreTag);
                score._gameTime = value(handler, i, _timeTag);
                score._gameDate = value(handler, i, _dateTag);
                scores.add(score);
            }
            return scores;
        }
    }

    private GenericXmlItemHandler buildItemHandler() {
        // Ten is the number of tag fields, the most keys this loop can add.
        final ArrayList<ValueIdentifier> keys = new ArrayList<>(10);
        for (XmlTagSettings tag : tags()) {
            // Skips unset tags and any tag whose identifier is already listed (compared with
            // equals through contains), so two tags sharing an identifier register one key.
            if (tag != null && !keys.contains(tag.identifier)) {
                keys.add(tag.identifier);
            }
        }
        return new GenericXmlItemHandler(_itemTagName, keys, null);
    }
}
