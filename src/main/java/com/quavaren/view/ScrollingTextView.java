package com.quavaren.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that scrolls in from the right edge until it has left at the left edge. With
 * continuous scrolling on, every new text starts a scroll and a finished scroll is reported to the
 * listener (which usually sets the next text), or else runs again.
 */
public class ScrollingTextView extends AppCompatTextView {
    public interface ScrollingTextViewListener {
        void onScrollFinished();
    }

    /** Scroll speed in dp per second. */
    private static final float SPEED = 80f;
    /** Milliseconds between scroll steps. */
    private static final long FRAME = 33;

    private ScrollingTextViewListener _listener;
    private boolean _continuousScrolling;
    private boolean _scrolling;
    private int _from, _distance;
    private long _startTime, _duration;

    public ScrollingTextView(Context context) {
        this(context, null);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public void setListener(ScrollingTextViewListener listener) {
        _listener = listener;
    }

    public void setContinuousScrolling(boolean continuousScrolling) {
        _continuousScrolling = continuousScrolling;
        if (!continuousScrolling) stopScroll();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Called by the super constructor before the fields exist: nothing scrolls yet then.
        if (_continuousScrolling) startScroll();
    }

    private void startScroll() {
        stopScroll();
        _from = -Math.max(getWidth(), getMinimumWidth());
        final int textWidth = (int) Math.ceil(getPaint().measureText(getText().toString()));
        final float pixelsPerSecond = SPEED * getResources().getDisplayMetrics().density;
        _duration = (long) ((textWidth - _from) * 1000 / pixelsPerSecond);
        _distance = textWidth - _from;
        _startTime = SystemClock.uptimeMillis();
        _scrolling = true;
        scrollTo(_from, 0);
        postDelayed(_step, FRAME);
    }

    /** One frame of the scroll; the last one reports the end. */
    private final Runnable _step = new Runnable() {
        @Override
        public void run() {
            final long elapsed = SystemClock.uptimeMillis() - _startTime;
            if (elapsed < _duration) {
                scrollTo(_from + (int) (_distance * elapsed / _duration), 0);
                postDelayed(this, FRAME);
                return;
            }
            _scrolling = false;
            scrollTo(_from + _distance, 0);
            if (_listener != null) _listener.onScrollFinished();
            if (_continuousScrolling && !_scrolling) startScroll();
        }
    };

    private void stopScroll() {
        removeCallbacks(_step);
        _scrolling = false;
        scrollTo(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScroll();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_continuousScrolling && !_scrolling) startScroll();
    }
}
