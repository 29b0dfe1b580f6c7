package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.data.AlarmAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * An alarm clock that plays a stream or extra audio. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class Alarm extends Feature {
    public int _foregroundColor;
    public int _backgroundColor;
    public ArrayList<AlarmAudio> _additionalAudio;

    public Alarm(int id, String name, FeatureType type, DisplayType displayType, String image,
                 List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                 JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }
}
