package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A feature that has no content fragment: selecting it acts at once (dial, mail, quit, ...).
 * Containers hand a tap on one straight to onSelected.
 */
@SuppressLint("ParcelCreator")
public abstract class EmptyFeature extends Feature {
    public EmptyFeature(int id, String name, FeatureType type, DisplayType displayType, String image,
                        List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType,
                        int parent, JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }
}
