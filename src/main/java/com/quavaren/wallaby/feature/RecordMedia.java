/*
 * Holds the save, duration, example, email and colour options of a photo and video recording
 * feature in public fields that the constructor leaves at their Java defaults. Selecting it hands
 * it to FeatureActions.show. Its container screen is a RecordMediaFragment given to
 * FeatureActions.withFeature with this feature and a package string instead of the scroller flag.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

/**
 * Takes photos or videos and mails them. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {
    /**
     * Photos and videos each have their own save flag, and both are false until set.
     */
    public boolean _savePhotos;
    public boolean _saveVideos;
    public int _duration;
    public String _photoExample;
    public String _videoExample;
    public String _emailAddress;
    public String _emailSubject;
    public String _emailMessage;
    public String _directions;
    public String _disclaimer;
    public int _foregroundColor;
    public int _backgroundColor;
    public ColorStateList _buttonTextColor;

    public RecordMedia(int id, String name, FeatureType type, DisplayType displayType, String image,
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
        // inScroller and support are ignored, so the screen is built the same way inside or
        // outside a scroller.
        return FeatureActions.withFeature(new RecordMediaFragment(), "com.quavaren.wallaby.feature", this);
    }
}
