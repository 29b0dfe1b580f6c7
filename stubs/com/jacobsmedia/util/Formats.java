// Stand-in for the maker's library class com.jacobsmedia.util.Formats, written from the app's
// callers only.
package com.jacobsmedia.util;

import java.util.Locale;

public final class Formats {
    private Formats() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 83000 gives "1:23", 3723000 "1:02:03". */
    public static String formatTime(long ms) {
        long s = ms / 1000, h = s / 3600;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** For Kotlin callers, which pass Int. */
    public static String formatTime(int ms) {
        return formatTime((long) ms);
    }
}
