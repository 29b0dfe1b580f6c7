package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A feature of a type this app does not know (the type may be null). Selecting it does nothing.
 */
@SuppressLint("ParcelCreator")
public class UnknownFeature extends EmptyFeature {
    public UnknownFeature(int id, String name, FeatureType type, DisplayType displayType, String image,
                          List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                          JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        Log.w("Feature", "Unknown feature selected: " + _name);
    }
}
