/*
 * Turns a feature's colour settings into ready colours and builds state-based button backgrounds
 * and text colours from them. Fallbacks chain off the text and background colours, which are black
 * and white when unset. The constructor reads every colour once. Only the raw settings object is
 * written to a parcel, and CREATOR reparses it, so a copy that crosses a parcel recomputes the
 * same values. Static helpers derive border, hint and divider colours and apply a button colour to
 * a view.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A feature's colours, read from its settings (hex without '#'): text_color, background_color,
 * header_color, highlight_color, title_background_color, title_text_color, and the button states
 * button_normal/_disabled/_pressed/_selected and button_text_normal/... . Unset text and background
 * colours stay null.
 */
public class FeatureColors implements Parcelable {
    public static final Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
        @Override
        public FeatureColors createFromParcel(Parcel in) {
            // Parses the written JSON and runs the constructor again, so every derived colour is
            // rebuilt.
            return new FeatureColors(JsonParser.parseString(in.readString()).getAsJsonObject());
        }

        @Override
        public FeatureColors[] newArray(int size) {
            return new FeatureColors[size];
        }
    };

    public enum ImagePosition {
        NONE,
        LEFT,
        RIGHT
    }

    /**
     * Kept so writeToParcel can write it out and the copy can be rebuilt from it.
     */
    private final JsonObject _settings;

    /**
     * Like _buttonNormal, these stay null when unset, so callers can tell "no colour" apart from
     * black or white.
     */
    public final Integer _foreground;
    public final Integer _background;
    public final int _header;
    public final int _highlight;
    public final int _titleBackground;
    public final int _titleText;
    public final Integer _buttonNormal;
    public final int _buttonDisabled;
    public final int _buttonPressed;
    public final int _buttonSelected;
    public final ColorStateList _buttonBackground;
    public final ColorStateList _buttonText;

    public FeatureColors(final JsonObject settings) {
        _settings = settings;
        _foreground = color("text_color");
        _background = color("background_color");
        // These fallbacks read _foreground and _background through the getters, so those two must
        // be assigned first. For example, with neither text_color nor header_color set, the header
        // is black.
        _header = color("header_color", getForegroundColor());
        _highlight = color("highlight_color", getForegroundColor());
        _titleBackground = color("title_background_color", getBackgroundColor());
        _titleText = color("title_text_color", getForegroundColor());
        _buttonNormal = color("button_normal");
        _buttonDisabled = color("button_disabled", Color.GRAY);
        _buttonPressed = color("button_pressed", Color.GRAY);
        _buttonSelected = color("button_selected", Color.WHITE);
        // The state list uses the raw optional colours, not the grey and white defaults above, so
        // unset states are left out. For example, if only button_normal is set, the list has a
        // single entry.
        _buttonBackground = _buttonNormal == null ? null : createColorStateList(_buttonNormal,
                color("button_disabled"), color("button_pressed"), color("button_selected"));
        final Integer textNormal = color("button_text_normal");
        _buttonText = textNormal == null ? null : createColorStateList(textNormal, color("button_text_disabled"),
                color("button_text_pressed"), color("button_text_selected"));
    }

    private Integer color(final String key) {
        final String value = Feature.getSettingString(_settings, key);
        try {
            // Values are hex without '#', so "FF0000" becomes opaque red. A value that
            // Color.parseColor rejects counts as unset.
            return value == null ? null : Color.parseColor("#" + value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private int color(final String key, final int other) {
        final Integer value = color(key);
        return value == null ? other : value;
    }

    public int getForegroundColor() {
        return _foreground == null ? Color.BLACK : _foreground;
    }

    public int getBackgroundColor() {
        return _background == null ? Color.WHITE : _background;
    }

    public int getForeground() {
        return getForegroundColor();
    }

    public int getBackground() {
        return getBackgroundColor();
    }

    public int getHeaderColor() {
        return _header;
    }

    public int getTitleBackgroundColor() {
        return _titleBackground;
    }

    public int getTitleBackground() {
        return _titleBackground;
    }

    public int getTitleTextColor() {
        return _titleText;
    }

    public int getTitleText() {
        return _titleText;
    }

    public int getNormalButtonColor() {
        return _buttonNormal == null ? getForegroundColor() : _buttonNormal;
    }

    public int getPressedButtonColor() {
        return _buttonPressed;
    }

    public int getSelectedButtonColor() {
        return _buttonSelected;
    }

    public ColorStateList getButtonTextColor() {
        // Without button_text_normal, the text uses the foreground colour in every state.
        return _buttonText != null ? _buttonText : ColorStateList.valueOf(getForegroundColor());
    }

    /**
     * @return a new background for one button in the button colours, or null when button_normal is
     * unset
     */
    public Drawable getButtonBackgroundDrawable() {
        if (_buttonNormal == null) {
            return null;
        }
        final StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so the disabled, pressed, selected
        // order decides which wins. The empty default must come last, or it would match everything
        // first.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));
        drawable.addState(new int[]{}, new ColorDrawable(_buttonNormal));
        return drawable;
    }

    /**
     * Null states are left out; a null normal colour gives black.
     */
    public static ColorStateList createColorStateList(final Integer normal, final Integer disabled,
                                                      final Integer pressed, final Integer selected) {
        final int[][] allStates = {{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_selected}};
        final Integer[] allColors = {disabled, pressed, selected};
        // Counting starts at one for the normal entry, which is always present. For example, if
        // only pressed is set, count is 2: pressed, then the default.
        int count = 1;
        for (Integer c : allColors) {
            count += c != null ? 1 : 0;
        }
        final int[][] states = new int[count][];
        final int[] colors = new int[count];
        int i = 0;
        for (int j = 0; j < allColors.length; ++j) {
            if (allColors[j] != null) {
                states[i] = allStates[j];
                colors[i++] = allColors[j];
            }
        }
        // The empty state set matches every state, so it goes last as the fallback after the
        // optional entries.
        states[i] = new int[]{};
        colors[i] = normal == null ? Color.BLACK : normal;
        return new ColorStateList(states, colors);
    }

    /**
     * @return the colour at a quarter strength, for borders and dividers
     */
    public static int createBorderColor(final Integer color) {
        // Keeps the RGB bits and sets alpha to 0x40, 64 of 255. For example, opaque red FFFF0000
        // becomes 40FF0000, and a null colour gives 40000000.
        return ((color == null ? Color.BLACK : color) & 0x00FFFFFF) | 0x40000000;
    }

    /**
     * @return the colour at half strength, for hints
     */
    public static int createHintColor(final int color) {
        // Sets alpha to 0x80, 128 of 255, whatever the input alpha was. For example, FF336699
        // becomes 80336699.
        return (color & 0x00FFFFFF) | 0x80000000;
    }

    /**
     * A list divider in the border colour, inset 16dp, and 80dp more on the side of the row images.
     */
    public static InsetDrawable createDividerDrawable(final Resources res, final Integer color, final ImagePosition imagePosition) {
        final float density = res.getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 2.0, 16dp becomes
        // 32px and 96dp becomes 192px, the 16dp base plus the 80dp for the image.
        final int margin = (int) (16 * density + 0.5f);
        final int imageMargin = (int) (96 * density + 0.5f);
        // The wider inset goes on the same side as the row images; NONE insets both sides by the
        // base margin only.
        return new InsetDrawable(new ColorDrawable(createBorderColor(color)),
                imagePosition == ImagePosition.LEFT ? imageMargin : margin, 0,
                imagePosition == ImagePosition.RIGHT ? imageMargin : margin, 0);
    }

    /**
     * Tints the view's background with the colour, or gives it one.
     */
    public static void setButtonColor(final View view, final int color) {
        // A tint needs an existing background to act on, so a view without one gets a plain colour
        // background instead, with no pressed or disabled states.
        if (view.getBackground() == null) {
            view.setBackgroundColor(color);
        } else {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the settings JSON is written; CREATOR rebuilds every other field from it.
        dest.writeString(_settings.toString());
    }
}
