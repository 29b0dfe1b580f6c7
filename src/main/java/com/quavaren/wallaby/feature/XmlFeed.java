/*
 * Describes an XML feed feature that is always shown in-app. The constructor sets none of the
 * fields below, so they keep Java defaults (null, 0, false) until they are assigned from outside.
 * The fragment is then given the feature itself to read them from.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.XmlItemsFragment;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

/**
 * Items of an XML feed shown as a slider. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {
    public String _feed;
    public int _limit;
    public boolean _isScaleFill;
    public int _size;
    public DotLocation _dotLocation;
    public long _switchDuration;
    public boolean _shouldApplyStyle;
    public String _itemTagName;
    public XmlTagSettings _contentTag;
    public XmlTagSettings _linkTag;
    public XmlTagSettings _redirectTag;
    public String _redirectYesValue;

    public XmlFeed(int id, String name, FeatureType type, DisplayType displayType, String image,
                   List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                   JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // Unlike a web link, there is no EXTERNAL branch, so the detail display type never changes
        // where selection leads.
        FeatureActions.show(this, support);
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        // Attaches this feature to a new XmlItemsFragment under its ARG_FEATURE key.
        return FeatureActions.withFeature(new XmlItemsFragment(), XmlItemsFragment.ARG_FEATURE, this);
    }

    /**
     * Where the page dots go (dots_location).
     */
    public enum DotLocation implements EnumConverter<Integer> {
        NONE,
        TOP,
        BOTTOM;

        public static final ReverseEnumMap<DotLocation, Integer> REVERSEMAP = new ReverseEnumMap<>(DotLocation.class);

        @Override
        public Integer convert() {
            // The number is the ordinal, so declaration order fixes it (NONE 0, TOP 1, BOTTOM 2);
            // reordering or inserting constants changes what each number means.
            return ordinal();
        }
    }
}
