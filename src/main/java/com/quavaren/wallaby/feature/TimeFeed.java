/*
 * Defines a schedule feature read from an XML feed. It only holds settings: fragmentForContainer
 * builds an XmlItemsFragment with this feature under XmlItemsFragment.ARG_FEATURE, and selecting
 * it goes through FeatureActions.show.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.XmlItemsFragment;

import java.util.List;

/**
 * A schedule from an XML feed. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {
    public String _feed;
    /**
     * Like _imageType, _dayCode and _timeCode, this is a plain int code with no enum in this
     * class, so any value can be stored.
     */
    public int _scheduleDisplayType;
    public DetailDisplayType _contentDisplayType;
    public boolean _hasShare;
    public boolean _hasFavorite;
    public int _limitBefore;
    public int _limitAfter;
    public boolean _isLimitByDay;
    public int _imageType;
    public boolean _isImageSquare;
    public boolean _isImageScaleFill;
    public String _defaultImage;
    public boolean _isTimeZoneByItem;
    public String _timeZoneValue;
    public boolean _isTimeZoneEtmValue;
    /**
     * Holds a tag setting like the other XmlTagSettings fields below. Each may be null when not
     * configured.
     */
    public XmlTagSettings _timeZoneTag;
    public int _dayCode;
    public int _timeCode;
    public XmlTagSettings _dayTag;
    public boolean _showDays;
    public String _itemTagName;
    public XmlTagSettings _idTag;
    public XmlTagSettings _titleTag;
    public XmlTagSettings _subtitleTag;
    public XmlTagSettings _contentTag;
    public XmlTagSettings _imageTag;
    public XmlTagSettings _linkTag;
    public XmlTagSettings _startTag;
    public XmlTagSettings _stopTag;

    public TimeFeed(int id, String name, FeatureType type, DisplayType displayType, String image,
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
        // Uses the withFeature overload that takes an argument key, as StaticImage and
        // SportsTicker do, rather than the one taking inScroller, so the flag is not passed on.
        return FeatureActions.withFeature(new XmlItemsFragment(), XmlItemsFragment.ARG_FEATURE, this);
    }
}
