// Stand-in for the Triton Digital mobile SDK's SyncBannerView (the SDK is not served here): the
// banner that follows a stream's ad cue points; see BannerView.
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {
    public SyncBannerView(Context context) {
        super(context);
    }

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
