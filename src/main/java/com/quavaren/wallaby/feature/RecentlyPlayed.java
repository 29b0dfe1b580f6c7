/*
 * Holds the display and stream options of a recently played list and exposes them through getters,
 * along with some inherited Feature fields. Selecting it passes it to FeatureActions.show, and its
 * container screen is a RecentlyPlayedFragment built from this feature and the scroller flag. The
 * constructor only forwards to Feature, so every field declared here keeps its Java default
 * (false, 0 or null) until it is assigned.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

/**
 * The songs a stream played lately. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {
    public boolean _hasImage;
    public boolean _hasShare;
    public boolean _hasFavorite;
    public boolean _hasInfo;
    public boolean _hasName;
    /**
     * _streamId and _limit read 0 until set.
     */
    public int _streamId;
    public int _limit;
    public String _alternateShareLink;
    /**
     * _show and _alternateShareLink stay null until assigned, and their getters return them as
     * they are.
     */
    public String _show;
    public boolean _keepAds;
    public int _adsExpire;
    public boolean _roundedStyle;
    public String _tritonMount;
    public boolean _useTriton;

    public RecentlyPlayed(int id, String name, FeatureType type, DisplayType displayType, String image,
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
        // The fragment comes from its own factory rather than through FeatureActions.withFeature.
        return RecentlyPlayedFragment.newInstance(this, inScroller);
    }

    public boolean hasImage() {
        return _hasImage;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasInfo() {
        return _hasInfo;
    }

    public boolean hasName() {
        return _hasName;
    }

    public int getStreamId() {
        return _streamId;
    }

    public int getLimit() {
        return _limit;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public String getShow() {
        return _show;
    }

    public boolean isKeepAds() {
        return _keepAds;
    }

    public int getAdsExpire() {
        return _adsExpire;
    }

    public boolean isRoundedStyle() {
        return _roundedStyle;
    }

    public String getTritonMount() {
        return _tritonMount;
    }

    /**
     * isUseTriton reports only the flag; getTritonMount returns the mount whether or not the flag
     * is set.
     */
    public boolean isUseTriton() {
        return _useTriton;
    }

    /**
     * This getter and the three after it read fields inherited from Feature, not fields declared
     * here.
     */
    public FeatureColors getColors() {
        return _colors;
    }

    public String getName() {
        return _name;
    }

    public boolean isShowTitle() {
        return _showTitle;
    }

    public boolean isTitleAlignStart() {
        return _titleAlignStart;
    }
}
