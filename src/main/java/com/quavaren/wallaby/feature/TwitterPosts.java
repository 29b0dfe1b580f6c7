/*
 * Defines a feature listing tweets from the configured accounts. It only holds settings: selecting
 * it goes through FeatureActions.show, and fragmentForContainer wraps a TwitterPostListFragment
 * around it along with the inScroller flag.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tweets of Twitter accounts. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {
    public static final int TWITTER_BLUE = 0xFF1DA1F2;

    /**
     * Declared as a mutable ArrayList rather than a List.
     */
    public ArrayList<String> _handles;
    public DetailDisplayType _contentDisplayType;
    public int _limit;
    /**
     * Stored as an ARGB int, like _linkColor; TWITTER_BLUE is a fully opaque ARGB value of the
     * same form.
     */
    public int _birdColor;
    public int _linkColor;
    public boolean _hasPosting;
    public boolean _showReplies;

    public TwitterPosts(int id, String name, FeatureType type, DisplayType displayType, String image,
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
        return FeatureActions.withFeature(new TwitterPostListFragment(), this, inScroller);
    }
}
