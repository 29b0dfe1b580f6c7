package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.api.ApiType;

import java.util.List;

/**
 * <p>
 *     Settings supported:
 * </p>
 * <ul>
 *     <li><strong>api_type</strong>: Specifies the API to use.</li>
 *     <li><strong>reason_text</strong>: Detailed explanation for why the user should register.</li>
 *     <li><strong>legal_name_1</strong>: Text for the button/link to the first instance of terms text to display.</li>
 *     <li><strong>legal_url_1</strong>: URL linking to the first instance of terms text to display.</li>
 *     <li><strong>limit_stream</strong>: Whether registration prompts are used for the stream.</li>
 *     <li><strong>limit_podcast</strong>: Whether registration prompts are used for podcasts.</li>
 *     <li><strong>stream_settings</strong>: Settings specific to streaming prompts (See "Stream/Podcast Settings" below).</li>
 *     <li><strong>podcast_settings</strong>: Settings specific to podcast prompts (See "Stream/Podcast Settings" below).</li>
 * </ul>
 *
 * <p>
 *     Stream and Podcast Settings:
 * </p>
 * <ul>
 *     <li><strong>max_count</strong>: How many times the user should see the prompt to register.</li>
 *     <li><strong>same_prompts</strong>: If true, the prompt for this settings is the same as for the stream.</li>
 *     <li><strong>first_text</strong>: Prompt text for the first prompt.</li>
 *     <li><strong>first_sign_up</strong>: Button text to sign up in first prompt.</li>
 *     <li><strong>first_skip</strong>: Button text to skip registration for now in first prompt.</li>
 *     <li><strong>middle_text</strong>: Prompt text for the middle prompts.</li>
 *     <li><strong>middle_sign_up</strong>: Button text to sign up in middle prompt.</li>
 *     <li><strong>middle_skip</strong>: Button text to skip registration for now in middle prompt.</li>
 *     <li><strong>last_text</strong>: Prompt text for the last prompt.</li>
 *     <li><strong>last_sign_up</strong>: Button text to sign up in last prompt.</li>
 *     <li><strong>last_no</strong>: Button text to decline registration in last prompt.</li>
 * </ul>
 */
@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    private static final String TAG = "Registration";

    public final String _reasonText;
    public final String _legalButtonText;
    public final String _legalButtonLink;
    public final boolean streamLimited;
    public final boolean podcastLimited;
    public final LimitSettings streamLimitSettings;
    public final LimitSettings podcastLimitSettings;

    public Registration(int id,
                               String name,
                               DisplayType displayType,
                               String image,
                               List<String> deepLinks,
                               String userLevel,
                               int order,
                               DetailDisplayType detailDisplayType,
                               int parent,
                               JsonObject settings) {
        super(id, name, FeatureType.REGISTRATION, displayType, image, deepLinks, userLevel,
                order, detailDisplayType, parent, settings);
        // The value is mapped through ApiType.REVERSEMAP. Any value that is not in the map becomes
        // ApiType.UNKNOWN.
        int apiTypeValue = getSettingInt(_settings, "api_type");
        ApiType apiType = ApiType.REVERSEMAP.get(apiTypeValue);
        if (apiType == null) {
            apiType = ApiType.UNKNOWN;
        }
        _reasonText = getSettingString(_settings, "reason_text");
        _legalButtonText = getSettingString(_settings, "legal_name_1");
        _legalButtonLink = getSettingString(_settings, "legal_url_1");
        this.streamLimited = getSettingBoolean("limit_stream");
        this.podcastLimited = getSettingBoolean("limit_podcast");
        // Stream settings must be built before podcast settings, because they are the podcast
        // fallback. If stream_settings is missing, the fallback is null and podcast reads its own
        // texts even when same_prompts is set.
        JsonObject streamSettings = getSettingsObject(settings, "stream_settings");
        // A missing settings object leaves the LimitSettings null rather than filled with
        // defaults.
        this.streamLimitSettings = streamSettings != null ? new LimitSettings(streamSettings, null) : null;
        JsonObject podcastSettings = getSettingsObject(settings, "podcast_settings");
        this.podcastLimitSettings = podcastSettings != null ? new LimitSettings(podcastSettings, streamLimitSettings) : null;
    }

    @Override
    public final Fragment fragmentForContainer(@NonNull FeatureSupportInterface featureSupportInterface, boolean forItem) {
        // Returns null when no RegistrationClient is configured. Callers must handle a missing
        // fragment.
        if (featureSupportInterface.getRegistrationClient() != null) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            Log.e(TAG, "Registration Feature cannot be used without a configured RegistrationClient.");
            return null;
        }
    }

    @Override
    public final void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupportInterface) {
        RegistrationClient client = featureSupportInterface.getRegistrationClient();
        // The loyalty fragment is shown only when a client exists and the display type is not
        // external. Otherwise the call only logs.
        if (client != null && _detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, client.getLoyaltyFragment());
        } else {
            Log.e(TAG, "Registration Feature cannot be used with external detail display type or without a configured RegistrationClient.");
        }
    }

    /**
     * Prompt count and the texts for the first, middle and last prompt for one kind of playback.
     */
    public static class LimitSettings {
        public final int maxCount;
        public final String firstText;
        public final String firstSignUp;
        public final String firstSkip;
        public final String middleText;
        public final String middleSignUp;
        public final String middleSkip;
        public final String lastText;
        public final String lastSignUp;
        public final String lastNo;

        public LimitSettings(JsonObject json, LimitSettings fallback) {
            // max_count is always read from this object, even when the prompt texts are copied
            // from the fallback.
            this.maxCount = getSettingInt(json, "max_count");
            // same_prompts defaults to false. All nine texts are taken from the fallback only when
            // it is non-null. Otherwise each text is read from this object's own keys.
            if (getSettingBoolean("same_prompts", json, false) && fallback != null) {
                this.firstText = fallback.firstText;
                this.firstSignUp = fallback.firstSignUp;
                this.firstSkip = fallback.firstSkip;
                this.middleText = fallback.middleText;
                this.middleSignUp = fallback.middleSignUp;
                this.middleSkip = fallback.middleSkip;
                this.lastText = fallback.lastText;
                this.lastSignUp = fallback.lastSignUp;
                this.lastNo = fallback.lastNo;
            } else {
                this.firstText = getSettingString(json, "first_text");
                this.firstSignUp = getSettingString(json, "first_sign_up");
                this.firstSkip = getSettingString(json, "first_skip");
                this.middleText = getSettingString(json, "middle_text");
                this.middleSignUp = getSettingString(json, "middle_sign_up");
                this.middleSkip = getSettingString(json, "middle_skip");
                this.lastText = getSettingString(json, "last_text");
                this.lastSignUp = getSettingString(json, "last_sign_up");
                this.lastNo = getSettingString(json, "last_no");
            }
        }
    }
}
