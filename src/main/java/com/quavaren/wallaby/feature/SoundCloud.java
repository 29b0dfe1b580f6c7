/*
 * Defines a feature listing the tracks of a SoundCloud user or set. Selecting it goes through
 * FeatureActions.show, and fragmentForContainer wraps a SoundCloudFragment around this feature
 * along with the inScroller flag. The public fields hold its settings. The getters expose them to
 * callers, together with the name, title and color fields inherited from Feature.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.wallaby.SoundCloudFragment;

import java.util.List;

/**
 * Tracks of a SoundCloud user or set. Its settings are read by Feature.instantiateFeature.
 */
@SuppressLint("ParcelCreator")
public class SoundCloud extends Feature {
    public static final int SOUNDCLOUD_ORANGE = 0xFFFF5500;

    public String _permalink;
    public String _clientId;
    public String _clientSecret;
    /**
     * Kept apart from the inherited _detailDisplayType, which onSelected does not consult here.
     */
    public DetailDisplayType _contentDisplayType;
    public int _limit;
    public int _logoColor;
    public PlayerType _playerType;
    public boolean _hasSetInfo;
    public boolean _hasDate;
    public boolean _hasShare;

    public SoundCloud(int id, String name, FeatureType type, DisplayType displayType, String image,
                      List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                      JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        // Uses the withFeature overload that also takes inScroller, passing the flag through
        // unchanged.
        return FeatureActions.withFeature(new SoundCloudFragment(), this, inScroller);
    }

    public String getPermalink() {
        return _permalink;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getClientSecret() {
        return _clientSecret;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public PlayerType getPlayerType() {
        return _playerType;
    }

    public boolean hasSetInfo() {
        return _hasSetInfo;
    }

    public boolean hasDate() {
        return _hasDate;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    /**
     * These four getters only re-expose fields inherited from Feature.
     */
    public String getName() {
        return _name;
    }

    public boolean showTitle() {
        return _showTitle;
    }

    public boolean getTitleAlignStart() {
        return _titleAlignStart;
    }

    public FeatureColors getFeatureColors() {
        return _colors;
    }

    /**
     * Where the track player goes (player_type).
     */
    public enum PlayerType implements EnumConverter<Integer> {
        /**
         * The setting value is the ordinal, so BOTTOM is 0 and TOP is 1. Reordering or inserting
         * constants changes what stored player_type values mean.
         */
        BOTTOM,
        TOP;

        /**
         * Built from PlayerType.class and paired with convert(), which yields the ordinals 0 and
         * 1.
         */
        public static final ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);

        @Override
        public Integer convert() {
            return ordinal();
        }
    }
}
