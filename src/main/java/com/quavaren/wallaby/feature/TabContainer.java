package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Its child features in tabs.
 */
@SuppressLint("ParcelCreator")
public class TabContainer extends Feature {
    public TabContainer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                        String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.TAB_CONTAINER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }
}
