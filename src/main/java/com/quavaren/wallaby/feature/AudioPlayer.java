/*
 * Parses the live player's settings once, in the constructor, into final fields. Streams and
 * buttons become lists in settings order, and an empty list when the array is missing. A player
 * size outside the range falls back to SMALL, and unset colours become transparent. Selection and
 * embedding in a container build the same AudioPlayerFragment, with this feature as its only
 * argument.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * The live radio player. Settings: streams (array of stream objects), player_size (a PlayerSize
 * ordinal), buttons ([{type, icon}]), autoplay, favorite, share, embed_ads, play_button_centered,
 * and the colours album_art_background_color, play_background_color, section_padding_color
 * (transparent when unset).
 */
@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {
    public final ArrayList<Stream> _streams;
    public final PlayerSize _playerSize;
    public final ArrayList<AudioPlayerButton> _buttons;
    public final boolean _isAutoplay;
    public final boolean _hasFavorite;
    public final boolean _hasShare;
    public final boolean _embedAds;
    public final boolean _isPlayButtonCentered;
    public final int _albumArtBackgroundColor;
    public final int playBackgroundColor;
    public final int sectionPaddingColor;

    public AudioPlayer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                       String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.AUDIO_PLAYER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        // Each array element must be a JSON object, or Gson's getAsJsonObject throws.
        _streams = new ArrayList<>();
        final JsonArray streams = getSettingArray("streams");
        if (streams != null) {
            for (JsonElement stream : streams) {
                _streams.add(new Stream(stream.getAsJsonObject()));
            }
        }
        final int size = getSettingInt(_settings, "player_size");
        // Only 1 up to the last ordinal is taken as given. 0, negatives and too-large values all
        // give SMALL, which is ordinal 0 anyway. For example, 4 gives LARGE_WITH_ALBUM_ART and 14
        // gives SMALL.
        _playerSize = size > 0 && size < PlayerSize.values().length ? PlayerSize.values()[size] : PlayerSize.SMALL;
        _buttons = new ArrayList<>();
        final JsonArray buttons = getSettingArray("buttons");
        if (buttons != null) {
            for (JsonElement button : buttons) {
                final JsonObject object = button.getAsJsonObject();
                // type and icon are read from each button object itself, not from the feature's
                // settings.
                _buttons.add(new AudioPlayerButton(getSettingInt(object, "type"), getSettingInt(object, "icon")));
            }
        }
        _isAutoplay = getSettingBoolean("autoplay");
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _embedAds = getSettingBoolean("embed_ads");
        _isPlayButtonCentered = getSettingBoolean("play_button_centered");
        // All three colours fall back to transparent, so an unset colour lets whatever is behind
        // show through.
        _albumArtBackgroundColor = getSettingColor(Color.TRANSPARENT, "album_art_background_color");
        playBackgroundColor = getSettingColor(Color.TRANSPARENT, "play_background_color");
        sectionPaddingColor = getSettingColor(Color.TRANSPARENT, "section_padding_color");
    }

    /**
     * The player screen, with this feature under "com.quavaren.wallaby.feature".
     */
    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        // This uses the single-key form under the lowercase feature key, so this fragment gets no
        // in-scroller flag, unlike fragments built with the FEATURE key.
        return FeatureActions.withFeature(new AudioPlayerFragment(), "com.quavaren.wallaby.feature", this);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    /**
     * The player layouts. The player fragment picks its layout by ordinal.
     */
    public enum PlayerSize {
        /**
         * A size is picked by its ordinal from player_size, so new sizes go at the end and
         * existing ones must keep their order.
         */
        SMALL,
        SMALL_WITH_ALBUM_ART,
        MEDIUM,
        MEDIUM_WITH_ALBUM_ART,
        LARGE_WITH_ALBUM_ART,
        MEDIUM_WITH_ALBUM_ART_ON_TOP,
        LARGE_WITH_ALBUM_ART_ON_TOP,
        LARGE,
        EXTRA_LARGE,
        SMALL_V5,
        MEDIUM_V5,
        LARGE_V5,
        SMALL_V5_WITH_ALBUM_ART,
        FULL_SCREEN
    }

    /**
     * The stream bitrate the user prefers; stored by name.
     */
    public enum StreamQuality {
        /**
         * Saved by name, so renaming a constant makes saved choices stop matching it.
         */
        DEFAULT,
        HIGH,
        LOW
    }

    /**
     * An extra player button. type: 1 select stream, 2 buy song, 3 mute, 5 voice track; icon picks
     * the select-stream artwork.
     */
    public static class AudioPlayerButton {
        public final int type;
        public final int icon;

        public AudioPlayerButton(final int type, final int icon) {
            this.type = type;
            this.icon = icon;
        }
    }
}
