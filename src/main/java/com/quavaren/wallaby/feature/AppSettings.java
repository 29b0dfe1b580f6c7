/*
 * Feature for the app settings screen. Selection goes through FeatureActions.show, which asks
 * fragmentForContainer for a fragment and hands it to the host. The fragment's arguments come from
 * AppSettingsCommonFragment.createArguments applied to this feature, and the inScroller flag is
 * not used.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsCommonFragment;
import com.quavaren.wallaby.AppSettingsFragment;

import java.util.List;

/**
 * The app's settings screen.
 */
@SuppressLint("ParcelCreator")
public class AppSettings extends Feature {
    public AppSettings(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                       String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        // The type is fixed to APP_SETTINGS here rather than taken from the caller.
        super(id, name, FeatureType.APP_SETTINGS, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        final AppSettingsFragment fragment = new AppSettingsFragment();
        fragment.setArguments(AppSettingsCommonFragment.createArguments(this));
        return fragment;
    }
}
