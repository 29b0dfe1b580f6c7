/*
 * Defines a feature that, when selected, opens a messaging app through an smsto intent addressed
 * to the configured number, with the message prefilled.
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
 * Starts a text message (settings number, message).
 */
@SuppressLint("ParcelCreator")
public class SmsPhoneNumber extends EmptyFeature {
    public String _phoneNumber;
    public String _message;

    public SmsPhoneNumber(int id, String name, FeatureType type, DisplayType displayType, String image,
                          List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                          JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // The body goes in the "sms_body" extra rather than EXTRA_TEXT. The number is appended to
        // "smsto:" as given, with no encoding.
        FeatureActions.start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _phoneNumber))
                .putExtra("sms_body", _message));
    }
}
