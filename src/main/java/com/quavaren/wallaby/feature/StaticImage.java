package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * An image tile; when EXTERNAL, selecting it opens its link in the browser. Its settings are read by
 * Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {
    public String _imageLink;
    public String _link;
    public DetailDisplayType _contentDisplayType;
    public boolean _isScaleFill;
    public int _size;
    public int _align;

    public StaticImage(int id, String name, FeatureType type, DisplayType displayType, String image,
                       List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                       JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            FeatureActions.openLink(context, support, _link);
        } else {
            FeatureActions.show(this, support);
        }
    }
}
