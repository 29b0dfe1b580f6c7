/*
 * Defines an image tile feature. onSelected opens _link externally when the tile's own detail
 * display type is EXTERNAL; otherwise it shows the feature, whose container fragment is a
 * StaticImageFragment. openLink, called from a fragment, routes the same link by
 * _contentDisplayType either to the browser or to a WebLinkFragment colored from the feature's
 * colors.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.StaticImageFragment;
import com.quavaren.wallaby.WebLinkFragment;

import java.util.List;

/**
 * An image tile; when EXTERNAL, selecting it opens its link in the browser. Its settings are read by
 * Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {
    public String _imageLink;
    public String _link;
    public DetailDisplayType _contentDisplayType;
    public boolean _isScaleFill;
    public int _size;
    public int _align;

    public StaticImage(int id, String name, FeatureType type, DisplayType displayType, String image,
                       List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                       JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // Two display types are consulted. _detailDisplayType here decides what selecting the tile
        // does, while _contentDisplayType decides how openLink opens the link.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            FeatureActions.openLink(context, support, _link);
        } else {
            FeatureActions.show(this, support);
        }
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return FeatureActions.withFeature(new StaticImageFragment(), StaticImageFragment.ARG_FEATURE, this);
    }

    /**
     * Opens the image's link the way content_display_type asks: in the browser when EXTERNAL,
     * otherwise in a web page screen.
     */
    public void openLink(final Fragment caller, final FeatureSupportInterface support) {
        if (_contentDisplayType == DetailDisplayType.EXTERNAL) {
            FeatureActions.openLink(caller.requireContext(), support, _link);
        } else {
            // When there is no registration client, the link is loaded unchanged; otherwise
            // processWebLink's result is loaded.
            final RegistrationClient client = support.getRegistrationClient();
            support.showFeatureContentFragment(caller, _contentDisplayType, WebLinkFragment.newInstance(
                    _colors.getBackgroundColor(), _colors.getForegroundColor(), client != null ? client.processWebLink(_link) : _link));
        }
    }
}
