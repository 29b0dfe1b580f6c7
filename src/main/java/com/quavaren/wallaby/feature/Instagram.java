package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Instagram posts by tag or user. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class Instagram extends Feature {
    public String _clientId;
    public String _token;
    public List<String> _tags;
    public List<String> _users;
    public int _limit;

    public Instagram(int id, String name, FeatureType type, DisplayType displayType, String image,
                     List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                     JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }
}
