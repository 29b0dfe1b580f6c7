/*
 * Reads a button container's layout settings in the constructor. For display it builds a
 * ButtonContainerFragment with three arguments: the feature, its child features fetched from the
 * host by this feature's id, and the in-scroller flag. The list and tile view settings are nested
 * objects parsed by TileViewSettings and its subclass ListViewSettings, and each is null when its
 * object is absent. Text and image positions go through getPosition, which maps strings onto the
 * Position enum.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;

import java.util.List;

/**
 * A grid and/or list of buttons, one per child feature. Settings: row_height (dp), image_padding,
 * tile_number_across, tile_single_line, tile_square, list_view_default, soften_overlay, and the
 * objects list_view and tile_view (each present only when that view is offered).
 */
@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {
    public final int _rowHeight;
    public final boolean _imagePadded;
    public final int _tileViewNumberAcross;
    public final boolean _tileViewSingleLine;
    public final boolean _tileViewSquare;
    public final boolean _isListViewDefault;
    public final boolean _softenOverlay;
    public final ListViewSettings _listViewSettings;
    public final TileViewSettings _tileViewSettings;

    public ButtonContainer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                           String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.BUTTON_CONTAINER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _rowHeight = getSettingInt(_settings, "row_height");
        _imagePadded = getSettingBoolean("image_padding");
        _tileViewNumberAcross = getSettingInt(_settings, "tile_number_across");
        _tileViewSingleLine = getSettingBoolean("tile_single_line");
        _tileViewSquare = getSettingBoolean("tile_square");
        _isListViewDefault = getSettingBoolean("list_view_default");
        _softenOverlay = getSettingBoolean("soften_overlay");
        final JsonObject list = getSettingObject("list_view");
        _listViewSettings = list != null ? new ListViewSettings(list) : null;
        final JsonObject tile = getSettingObject("tile_view");
        _tileViewSettings = tile != null ? new TileViewSettings(tile) : null;
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        FeatureActions.show(this, support);
    }

    /**
     * "center" and "right" name those positions; anything else is LEFT.
     */
    static Position getPosition(final JsonObject json, final String key) {
        final String value = getSettingString(json, key);
        // Matching is exact and case-sensitive, so "Center", a missing key or an unknown string
        // all give LEFT.
        return "center".equals(value) ? Position.CENTER : "right".equals(value) ? Position.RIGHT : Position.LEFT;
    }

    /**
     * Layouts pad by ordinal, so the order stays LEFT, CENTER, RIGHT.
     */
    public enum Position {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * How the grid shows a button: {image, text (both default true), text_position, scale}.
     */
    public static class TileViewSettings {
        public final boolean hasImage;
        public final boolean hasText;
        public final Position textPosition;
        public final boolean isScaleFill;

        public TileViewSettings(final JsonObject json) {
            // Unlike the container's own flags, image and text default to true when their key is
            // missing, so an empty object shows both.
            hasImage = getSettingBoolean("image", json, true);
            hasText = getSettingBoolean("text", json, true);
            textPosition = getPosition(json, "text_position");
            // Only the exact string "fill" turns fill scaling on; any other value, or a missing
            // key, leaves it off.
            isScaleFill = "fill".equals(getSettingString(json, "scale"));
        }
    }

    /**
     * The list rows also place the image: image_position.
     */
    public static class ListViewSettings extends TileViewSettings {
        public final Position imagePosition;

        public ListViewSettings(final JsonObject json) {
            // The parent constructor first reads image, text, text_position and scale from this
            // same object.
            super(json);
            // image_position follows the same rule as text_position, so it defaults to LEFT.
            imagePosition = getPosition(json, "image_position");
        }
    }

    @Override
    public Fragment fragmentForContainer(final FeatureSupportInterface support, final boolean inScroller) {
        final ButtonContainerFragment fragment = new ButtonContainerFragment();
        // Sized for the three entries put below.
        final Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // Children are the features whose parent is this feature's _id, looked up from the host
        // when the fragment is built.
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", support.getFeaturesWithParent(_id));
        args.putBoolean("com.quavaren.wallaby.IN_SCROLLER", inScroller);
        fragment.setArguments(args);
        return fragment;
    }
}
