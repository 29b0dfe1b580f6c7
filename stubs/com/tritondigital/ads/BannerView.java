// Stand-in for the Triton Digital mobile SDK's BannerView (the SDK is not served here): an empty
// banner slot. There is no ad server, so a cue point loads no banner and the listener hears
// ERROR_NO_INVENTORY. The SDK's members keep the names of the shrunk build the app was written
// against (l: the banner's WebView).
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerError(BannerView bannerView, int error);

        void onBannerCleared(BannerView bannerView);
    }

    public static final int ERROR_NO_INVENTORY = 4;

    /** The WebView that shows a loaded banner; none here. */
    public WebView l;
    public BannerListener _listener;
    public int _width, _height, _fallbackWidth, _fallbackHeight;
    /** The cue point last asked for. */
    public Bundle _cuePoint;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String debugErrorToStr(int error) {
        return error == ERROR_NO_INVENTORY ? "No inventory" : "Error " + error;
    }

    public void setListener(BannerListener listener) {
        _listener = listener;
    }

    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
        _width = width;
        _height = height;
        _fallbackWidth = fallbackWidth;
        _fallbackHeight = fallbackHeight;
    }

    public void loadCuePoint(Bundle cuePoint) {
        _cuePoint = cuePoint;
        post(() -> {
            if (_listener != null) {
                _listener.onBannerError(this, ERROR_NO_INVENTORY);
            }
        });
    }

    public void release() {
        _listener = null;
    }
}
