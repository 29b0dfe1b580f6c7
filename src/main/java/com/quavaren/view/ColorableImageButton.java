package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button whose icon takes a feature's button colours: normal, disabled, pressed and
 * selected (a selected play button shows it is playing).
 */
public class ColorableImageButton extends AppCompatImageButton {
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
