package com.quavaren.wallaby.api;

import androidx.appcompat.app.AppCompatActivity;

import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * Gigya accounts: {"api_type": 5, "api_key": ..., "secret": ..., "domain": data-centre label,
 * "redirect": social log-in redirect URL, "show_on_launch": show the log-in at launch}.
 */
public class Gigya extends Api implements RegistrationApi {
    public String _apiKey;
    public String _secret;
    public String _domain;
    public String _redirect;
    public boolean _showOnLaunch;

    @Override
    public RegistrationClient getClient(AppCompatActivity activity, RegistrationFeatureProvider featureProvider,
                                        Registration registrationFeature) {
        return new GigyaClient(activity, featureProvider, registrationFeature, _apiKey, _secret, _domain, _redirect,
                _showOnLaunch);
    }
}
