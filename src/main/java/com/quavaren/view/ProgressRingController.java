package com.quavaren.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * A controller used to manage a {@link ProgressBar} and the label that shows its progress.
 */
public class ProgressRingController implements View.OnClickListener
{
    /**
     * Captured once when the class loads, so a later change of the device locale does not reach
     * the labels.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * An interface used to convey clicks to any client code.
     */
    public interface OnClickListener
    {
        /**
         * Callback for item clicks.
         *
         * @param controller the controller that triggered the click
         */
        void onClick(ProgressRingController controller);
    }

    public final View _container;
    public final ProgressBar _progressBar;
    public final TextView _label;

    public final boolean _showPercentage;

    public OnClickListener _onClickListener;
    public Integer _tag;

    /**
     * Constructor that sets this controller as the item view's click listener and shows
     * the progress as a percentage.
     *
     * @param view the item view
     * @param progressBarId progress bar view id
     * @param labelId item label view id
     */
    public ProgressRingController(View view, int progressBarId, int labelId)
    {
        final ProgressBar progressBar = view.findViewById(progressBarId);
        final TextView label = view.findViewById(labelId);

        _container = view;
        // Clicks anywhere on the container are forwarded to _onClickListener, if one is set.
        _container.setOnClickListener(this);

        _progressBar = progressBar;
        _label = label;
        _showPercentage = true;
        // A negative value makes the label show the bar's current progress at once.
        updateLabel(-1);
    }

    @Override
    public void onClick(View v)
    {
        if (_onClickListener != null)
        {
            _onClickListener.onClick(this);
        }
    }

    /**
     * Sets the foreground and background progress colors of the progress bar.
     *
     * @param foregroundColor the foreground color
     * @param backgroundColor the background color
     */
    public final void setProgressColors(int foregroundColor, int backgroundColor)
    {
        // Set a new progress color
        Drawable progressDrawable = _progressBar.getProgressDrawable();

        // A layered drawable is tinted per layer, using the standard background and progress ids,
        // and a missing layer is skipped. Any other drawable gets only the foreground color.
        if (progressDrawable instanceof LayerDrawable)
        {
            LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;

            Drawable background = layerDrawable.findDrawableByLayerId(android.R.id.background);

            if (background != null)
            {
                // MULTIPLY scales each pixel by the color, so a white layer takes the exact color
                // and darker pixels stay darker.
                background.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }

            Drawable progress = layerDrawable.findDrawableByLayerId(android.R.id.progress);

            if (progress != null)
            {
                progress.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            }
        }
        else
        {
            progressDrawable.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Updates the label with the progress, either as a percentage of the progress bar's
     * maximum or as the raw value.
     *
     * @param progressPercent the progress value, or a negative value to use the progress bar's
     *                        current progress
     */
    public final void updateLabel(final int progressPercent)
    {
        // Zero is a real value; only a negative one reads the bar.
        final int progress = progressPercent < 0 ? _progressBar.getProgress() : progressPercent;

        if (_showPercentage)
        {
            // Progress 37 of max 50 gives 74. The format rounds to a whole number, so 66.6 shows
            // as "67%".
            final float percent = progress / (float) _progressBar.getMax() * 100;

            _label.setText(String.format(DEFAULT_LOCALE, "%1.0f%%", percent));
        }
        else
        {
            _label.setText(String.valueOf(progress));
        }
    }
}
