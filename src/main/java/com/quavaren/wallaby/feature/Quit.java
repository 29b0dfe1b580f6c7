/*
 * A feature that, when selected, finishes the activity it was selected from; the host support
 * object is not used.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Closes the app's screen.
 */
@SuppressLint("ParcelCreator")
public class Quit extends EmptyFeature {
    public Quit(int id, String name, FeatureType type, DisplayType displayType, String image,
                List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // If the context is not an Activity, such as an application context, the selection does
        // nothing, since only an activity can be finished.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
