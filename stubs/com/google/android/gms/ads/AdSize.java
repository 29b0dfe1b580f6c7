// Stand-in for Google Mobile Ads' AdSize (play-services-ads is not served here): the sizes the
// app names.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /** Fills the width; the height follows the ad (-3 as in the SDK). */
    public static final AdSize FLUID = new AdSize(-3, -4);

    private final int _width;
    private final int _height;

    public AdSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }
}
