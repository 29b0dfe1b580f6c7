/*
 * Defines a feature that shows its child features in a vertical scroller. Selecting it hands the
 * feature to FeatureActions.show. fragmentForContainer builds a ScrollingContainerFragment whose
 * arguments carry the feature itself and the children that support returns for this feature's id.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.List;

/**
 * A vertical scroller of its child features (home screens and containers).
 */
@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {
    public ScrollingContainer(int id, String name, FeatureType type, DisplayType displayType, String image,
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
        final ScrollingContainerFragment fragment = new ScrollingContainerFragment();
        // Two entries go in: the feature under the FEATURE key and its child list under the
        // CONTENTS key. The children are fetched from support by _id each time a fragment is
        // built, rather than stored on the feature.
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", support.getFeaturesWithParent(_id));
        fragment.setArguments(args);
        return fragment;
    }
}
