/*
 * A feature that, when selected, returns to the home screen through the host's showHome instead of
 * opening a screen of its own; everything else comes from EmptyFeature.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Goes back to the home screen.
 */
@SuppressLint("ParcelCreator")
public class HomeButton extends EmptyFeature {
    public HomeButton(int id, String name, FeatureType type, DisplayType displayType, String image,
                      List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                      JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // The context is not used; the host decides how home is shown.
        support.showHome();
    }
}
