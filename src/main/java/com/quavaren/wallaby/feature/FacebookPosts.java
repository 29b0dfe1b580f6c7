/*
 * Feature for posts from Facebook pages. The page handles, post limit, logo colour and posting
 * flag are public fields that the constructor leaves unset. Selecting it shows, through
 * FeatureActions.show, a FacebookPostListFragment that carries this feature under the FEATURE key
 * and an in-scroller flag, which is false when the fragment is shown on its own.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts of Facebook pages. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {
    /**
     * An ARGB value whose top byte FF makes it fully opaque.
     */
    public static final int FACEBOOK_BLUE = 0xFF3B5998;

    public ArrayList<String> _handles;
    public DetailDisplayType _contentDisplayType;
    public int _limit;
    public int _logoColor;
    public boolean _hasPosting;

    public FacebookPosts(int id, String name, FeatureType type, DisplayType displayType, String image,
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
        return FeatureActions.withFeature(new FacebookPostListFragment(), this, inScroller);
    }
}
