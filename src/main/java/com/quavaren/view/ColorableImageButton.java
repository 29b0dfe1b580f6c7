package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button whose icon takes a feature's button colours: the normal colour, the pressed
 * colour while pressed and the selected colour while selected (e.g. a liked tweet).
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

    public void setColors(FeatureColors colors) {
        setImageTintList(FeatureColors.createColorStateList(colors.getNormalButtonColor(), colors._buttonDisabled,
                colors._buttonPressed, colors._buttonSelected));
    }
}
