/*
 * Draws a Volley network image clipped to the largest circle centred in the view, then strokes a 1
 * dp ring on top. The ring is transparent until setBorderColor is called.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image shown in a circle with a thin border (e.g. a user's avatar).
 */
public class CircleNetworkImageView extends NetworkImageView {
    /**
     * Reused on every draw so onDraw allocates no new path.
     */
    private final Path _clip = new Path();
    private final Paint _border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _border.setStyle(Paint.Style.STROKE);
        // One density unit gives a 1 dp stroke, for example 2 px on a density-2 screen.
        _border.setStrokeWidth(getResources().getDisplayMetrics().density);
        // Colour 0 is fully transparent, so no ring shows until setBorderColor.
        _border.setColor(0);
    }

    public void setBorderColor(int color) {
        _border.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 100 × 80 view the radius is 40, centred at (50, 40).
        final float radius = Math.min(getWidth(), getHeight()) / 2f;
        _clip.reset();
        _clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(_clip);
        super.onDraw(canvas);
        // Restored before the ring is drawn, so the ring itself is not clipped.
        canvas.restore();
        // Inset by half the stroke so the whole stroke lies inside the clip circle, e.g. a 2 px
        // stroke on radius 40 is drawn at 39.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - _border.getStrokeWidth() / 2, _border);
    }
}
