/*
 * Declares one contract for obtaining a RegistrationClient from a hosting activity, a feature
 * provider and a Registration feature.
 */
package com.quavaren.wallaby.api;

import androidx.appcompat.app.AppCompatActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public interface RegistrationApi {

    /**
     * Callers must pass an AppCompatActivity as the host.
     */
    RegistrationClient getClient(AppCompatActivity activity, RegistrationFeatureProvider featureProvider, Registration
            registrationFeature);

}
