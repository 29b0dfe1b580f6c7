/*
 * Holds the duration, example, email and colour options of an audio-recording feature in public
 * fields that the constructor leaves at their Java defaults. Selecting it hands it to
 * FeatureActions.show. Its container screen is a RecordAudioFragment given to
 * FeatureActions.withFeature with this feature and a package string instead of the scroller flag.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordAudioFragment;

import java.util.List;

/**
 * Records a message and mails it. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class RecordAudio extends Feature {
    public int _duration;
    public String _exampleUrl;
    public String _emailAddress;
    public String _emailSubject;
    public String _emailMessage;
    public String _directions;
    public String _disclaimer;
    public int _foregroundColor;
    public int _backgroundColor;
    /**
     * The two int colours read 0 until set, while this colour list reads null.
     */
    public ColorStateList _buttonTextColor;

    public RecordAudio(int id, String name, FeatureType type, DisplayType displayType, String image,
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
        return FeatureActions.withFeature(new RecordAudioFragment(), "com.quavaren.wallaby.feature", this);
    }
}
