/*
 * Turns a web-link feature into either a browser launch or an in-app page. The constructor reads
 * the url from the settings. onSelected picks the route by the detail display type.
 * fragmentForContainer builds the in-app page and passes the url through the registration client
 * when there is one.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.WebLinkFragment;

import java.util.List;

/**
 * A web page, shown inside the app or, when EXTERNAL, in the browser. Settings: url.
 */
@SuppressLint("ParcelCreator")
public class WebLink extends Feature {
    public final String _url;

    public WebLink(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                   String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.WEB_LINK, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _url = getSettingString(_settings, "url");
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        // Only EXTERNAL leaves the app; every other detail display type shows the feature in-app
        // through its fragment.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            FeatureActions.openLink(context, support, _url);
        } else {
            FeatureActions.show(this, support);
        }
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        final RegistrationClient client = support.getRegistrationClient();
        // With no registration client the url goes to the fragment unchanged; otherwise the
        // client's processed url is shown instead.
        return WebLinkFragment.newInstance(_colors.getBackgroundColor(), _colors.getForegroundColor(),
                client != null ? client.processWebLink(_url) : _url);
    }
}
