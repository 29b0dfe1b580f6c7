/*
 * Holds a Triton loyalty service read from the config. As a RegistrationApi, it builds a
 * TritonClient from those settings for the registration feature.
 */
package com.quavaren.wallaby.api;

import androidx.appcompat.app.AppCompatActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.Registration;

/**
 * Triton loyalty: {"api_type": 6, "site_id": ..., "site_name": ..., "partner_name": ..., "secret":
 * ..., "site_url": the loyalty site, "show_on_launch": show the log-in at launch}.
 */
public class Triton extends Api implements RegistrationApi {
    public String _siteId;
    public String _siteName;
    public String _partnerName;
    public String _secret;
    public String _siteUrl;
    public boolean _showOnLaunch;

    @Override
    public RegistrationClient getClient(AppCompatActivity activity, RegistrationFeatureProvider featureProvider,
                                        Registration registrationFeature) {
        // The argument order (secret, siteId, partnerName, siteName) differs from the field order.
        // Because five of them are Strings, a swap here would still compile.
        return new TritonClient(activity, featureProvider, registrationFeature, _secret, _siteId, _partnerName, _siteName,
                _siteUrl, _showOnLaunch);
    }
}
