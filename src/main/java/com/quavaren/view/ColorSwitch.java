package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An on/off switch drawn in a feature's colours: the thumb and track take the highlight colour
 * when on and the border colour of the text colour when off.
 */
public class ColorSwitch extends SwitchCompat {
    public ColorSwitch(Context context) {
        super(context);
    }

    public ColorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        final int off = FeatureColors.createBorderColor(colors.getForegroundColor());
        final ColorStateList tint = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{colors._highlight, off});
        setThumbTintList(tint);
        setTrackTintList(tint);
    }
}
