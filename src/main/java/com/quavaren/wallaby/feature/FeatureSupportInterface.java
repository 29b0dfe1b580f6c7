package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.BannerAdFragment;
import com.quavaren.wallaby.SplashAdListener;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;

import java.util.ArrayList;

/**
 * What a feature and its screens ask of the activity that hosts them.
 */
public interface FeatureSupportInterface {
    void showFeatureFragment(Feature feature, Fragment fragment);

    void showFeatureContentFragment(Fragment fragment);

    /**
     * Shows {@code content} for a feature tapped inside {@code caller}, the way {@code type} asks.
     */
    void showFeatureContentFragment(Fragment caller, Feature.DetailDisplayType type, Fragment content);

    void showFeatureDialogFragment(DialogFragment fragment);

    ArrayList<Feature> getFeaturesWithParent(int parentId);

    /**
     * @return the AUDIO_PLAYER features of the config
     */
    ArrayList<Feature> getFeaturesOfType();

    void showHome();

    void showMenu();

    void showActionsDialog();

    int getContentAreaHeight();

    boolean hasPushMessaging();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);

    /**
     * @return the config's api of that type, or null
     */
    Api getApiOfType(ApiType type);

    /**
     * @return true when no splash ad is showing; otherwise the listener runs once it ends
     */
    boolean isSplashAdComplete(SplashAdListener listener);

    RegistrationClient getRegistrationClient();

    String getAdvertisingId();

    boolean isDefaultWeatherUnitCelcius();

    void registerMenuChangeListener(BannerAdFragment fragment);

    void unregisterMenuChangeListener(BannerAdFragment fragment);

    /**
     * A feature preview (EmptyFeatureFragment) was dismissed.
     */
    default void onFeaturePreviewFinished(Fragment fragment) {
        if (fragment.isAdded()) {
            fragment.getParentFragmentManager().popBackStack();
        }
    }
}
