/*
 * Defines the form-to-email feature. Selecting it passes it to FeatureActions.show, and its
 * container screen is an EmptyFeatureFragment made from this feature, with the support and
 * scroller arguments ignored.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * A form whose answers are mailed.
 */
@SuppressLint("ParcelCreator")
public class FormToEmail extends Feature {
    /**
     * Unlike HomeButton or Instagram, this constructor takes no type argument, because the type is
     * fixed to FORM_TO_EMAIL when it forwards to Feature.
     */
    public FormToEmail(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                       String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.FORM_TO_EMAIL, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    /**
     * No screen of its own in this app: the placeholder preview with its name.
     */
    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return EmptyFeatureFragment.newInstance(this);
    }
}
