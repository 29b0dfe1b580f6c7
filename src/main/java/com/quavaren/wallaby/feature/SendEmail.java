/*
 * Defines a feature that, when selected, starts an email app through a mailto intent filled with
 * the configured address, subject and message.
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
 * Starts a mail (settings email, subject, message).
 */
@SuppressLint("ParcelCreator")
public class SendEmail extends EmptyFeature {
    public String _address;
    public String _subject;
    public String _message;

    public SendEmail(int id, String name, FeatureType type, DisplayType displayType, String image,
                     List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                     JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // A null _address gives the bare URI "mailto:", so the intent carries no recipient. A null
        // subject or message is still put as an extra, with a null value.
        FeatureActions.start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (_address != null ? _address : "")))
                .putExtra(Intent.EXTRA_SUBJECT, _subject)
                .putExtra(Intent.EXTRA_TEXT, _message));
    }
}
