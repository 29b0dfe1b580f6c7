/*
 * Tints an image button's icon from a FeatureColors set, so the icon changes colour with the
 * button's state.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button whose icon takes a feature's button colours: normal, disabled, pressed and
 * selected.
 */
public class ColorableImageButton extends ImageButton {
    public ColorableImageButton(Context context) {
        super(context);
    }

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Arguments go in the order normal, disabled, pressed, selected; the tint replaces any earlier
     * one and applies at once.
     */
    public void setColors(FeatureColors colors) {
        setImageTintList(FeatureColors.createColorStateList(colors.getNormalButtonColor(), colors._buttonDisabled,
                colors._buttonPressed, colors._buttonSelected));
    }
}
