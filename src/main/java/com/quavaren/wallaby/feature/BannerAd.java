/*
 * Feature for a banner ad slot. Selecting it shows, through FeatureActions.show, the fragment that
 * BannerAdFragment.newInstance builds for this feature. The inScroller flag is not passed on, so
 * the fragment is built the same way whether it is embedded or shown on its own.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;

import java.util.List;

/**
 * A banner ad slot.
 */
@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {
    public BannerAd(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                    String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.BANNER_AD, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return BannerAdFragment.newInstance(this);
    }
}
