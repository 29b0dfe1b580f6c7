// Stand-in for the maker's library class com.jacobsmedia.util.RichTextUtils, written from the
// app's callers only.
package com.jacobsmedia.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public final class RichTextUtils {
    private RichTextUtils() {
    }

    /** The whole text in the colour. */
    public static SpannableString stringWithColor(@ColorInt int color, String text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** A link whose click goes to _listener when set, else opens the URL as URLSpan does. */
    public static class CustomUrlSpan extends URLSpan {

        public interface OnCustomUrlSpanClickListener {
            void onClick(String url);
        }

        public OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url) {
            super(url);
        }

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            super(url);
            _listener = listener;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (_listener != null) {
                _listener.onClick(getURL());
            } else {
                super.onClick(widget);
            }
        }
    }

    /** Holds the listener that converted URLSpans (CustomUrlSpans) are given. */
    public static class CustomUrlSpanConverter {
        public CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }
    }
}
