package com.quavaren.wallaby.feature;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;

/**
 * What selecting a feature usually does: show its content fragment, or start an outside app.
 */
final class FeatureActions {
    private FeatureActions() {
    }

    /**
     * @return the fragment, with the feature as its only argument under key
     */
    static Fragment withFeature(final Fragment fragment, final String key, final Feature feature) {
        final Bundle args = new Bundle(1);
        args.putParcelable(key, feature);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @return the fragment, with the feature and whether it shows inside a scrolling container as
     * its arguments
     */
    static Fragment withFeature(final Fragment fragment, final Feature feature, final boolean inScroller) {
        withFeature(fragment, "com.quavaren.wallaby.FEATURE", feature);
        fragment.requireArguments().putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", inScroller);
        return fragment;
    }

    /**
     * Shows the feature's fragment through the host, when it has one.
     */
    static void show(final Feature feature, final FeatureSupportInterface support) {
        final Fragment fragment = feature.fragmentForContainer(support, false);
        if (fragment != null) {
            support.showFeatureFragment(feature, fragment);
        }
    }

    /**
     * Opens the link in the browser, with the signed-in user's identity added where configured.
     */
    static void openLink(final Context context, final FeatureSupportInterface support, String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        final RegistrationClient client = support.getRegistrationClient();
        if (client != null) {
            link = client.processWebLink(link);
        }
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    static void start(final Context context, final Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("Feature", "No activity for " + intent, e);
        }
    }
}
