/*
 * Extends RssFeed with podcast playback settings, read in the constructor after RssFeed has read
 * its own. The instreamatic object becomes InstreamaticSettings when present, and null otherwise.
 * The player type falls back to BOTTOM when out of range and is read through getPlayerType. The
 * content fragment gets this feature under the FEATURE key plus the in-scroller flag.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;


import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.InstreamaticSettings;

import java.util.List;

/**
 * A podcast feed (RSS content_type 3). Settings beyond RssFeed's: exclude_from_auto, forward_skip and
 * rewind_skip (seconds), instreamatic {limit}, start_with_player, player_type (a PlayerType
 * ordinal).
 */
@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {
    public final boolean _excludeFromAuto;
    public final int _forwardSkip;
    public final int _rewindSkip;
    public final InstreamaticSettings _instreamaticSettings;
    public final boolean _startWithPlayer;
    private final PlayerType _playerType;

    public AudioRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                        String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _excludeFromAuto = getSettingBoolean("exclude_from_auto");
        _forwardSkip = getSettingInt(_settings, "forward_skip");
        _rewindSkip = getSettingInt(_settings, "rewind_skip");
        final JsonObject instreamatic = getSettingObject("instreamatic");
        _instreamaticSettings = instreamatic != null ? new InstreamaticSettings(instreamatic) : null;
        _startWithPlayer = getSettingBoolean("start_with_player");
        final int playerType = getSettingInt(_settings, "player_type");
        // Same range rule as the player size: 1 and 2 are taken as given, while 0 and every other
        // value give BOTTOM, which is ordinal 0 anyway. For example, 2 gives FULLSCREEN and 3
        // gives BOTTOM.
        _playerType = playerType > 0 && playerType < PlayerType.values().length ? PlayerType.values()[playerType] : PlayerType.BOTTOM;
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        return FeatureActions.withFeature(new AudioRssFeedFragment(), this, inScroller);
    }

    public PlayerType getPlayerType() {
        return _playerType;
    }

    /**
     * Where the episode player goes: below the list, above its last child, or full screen.
     */
    public enum PlayerType {
        /**
         * Picked by ordinal from player_type, so keep this order and add new types at the end.
         */
        BOTTOM,
        TOP,
        FULLSCREEN
    }
}
