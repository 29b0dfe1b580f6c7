/*
 * Holds an alarm's colours and extra audio, and on selection shows its editor through
 * FeatureActions.show, which asks fragmentForContainer for the fragment. That method turns every
 * stream of every AudioPlayer among the host's features into an AlarmAudio entry, each built with
 * true as its last argument. It passes those entries to the editor, together with the alarm
 * itself. The constructor leaves the three public fields at their Java defaults, so other code
 * must fill them.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;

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

    /**
     * The alarm editor, offering the app's streams (from its audio players) before the additional
     * audio.
     */
    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        // Entries follow the order the host returns its features, then each player's own stream
        // order. With no audio player the list is empty but is still passed.
        final ArrayList<AlarmAudio> streams = new ArrayList<>();
        for (Feature feature : support.getFeaturesOfType()) {
            if (feature instanceof AudioPlayer) {
                for (Stream stream : ((AudioPlayer) feature)._streams) {
                    streams.add(new AlarmAudio(stream._name, stream._id, stream._url, true));
                }
            }
        }
        final AlarmFragment fragment = new AlarmFragment();
        // Sized for the two entries put below: the alarm under the feature key and the stream
        // list.
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.feature", this);
        args.putParcelableArrayList("com.quavaren.wallaby.Streams", streams);
        fragment.setArguments(args);
        return fragment;
    }
}
