// Stand-in for Google Ad Manager's AdManagerAdView (play-services-ads is not served here): an
// empty ad slot. There is no ad server, so each load ends in "no fill" and the view stays empty.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public final class AdManagerAdView extends FrameLayout {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private AdListener _adListener;
    private AdSize[] _adSizes;
    private String _adUnitId;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        _adListener = listener;
    }

    public void setAdSizes(AdSize... adSizes) {
        _adSizes = adSizes;
    }

    public AdSize[] getAdSizes() {
        return _adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return _adUnitId;
    }

    public void loadAd(AdManagerAdRequest request) {
        _handler.post(() -> {
            if (_adListener != null) {
                _adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        _handler.removeCallbacksAndMessages(null);
        _adListener = null;
    }
}
