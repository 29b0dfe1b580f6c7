/*
 * Opens the dialer on selection with a tel: URI through FeatureActions.start. ACTION_DIAL only
 * fills in the number for the user to confirm, and a device with no dialer only logs a warning.
 * The constructor does not set the number field, so other code must fill it.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Dials a number (setting number).
 */
@SuppressLint("ParcelCreator")
public class CallPhoneNumber extends EmptyFeature {
    public String _phoneNumber;

    public CallPhoneNumber(int id, String name, FeatureType type, DisplayType displayType, String image,
                           List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                           JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // String concatenation turns a null _phoneNumber into the text "tel:null", so the field
        // has to be set before the feature can be selected.
        FeatureActions.start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber)));
    }
}
