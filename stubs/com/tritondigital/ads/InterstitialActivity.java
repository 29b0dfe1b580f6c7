// Stand-in for the Triton Digital mobile SDK's full-screen interstitial ad screen (the SDK is not
// served here). There is no ad server: it closes at once.
package com.tritondigital.ads;

import android.app.Activity;
import android.os.Bundle;

public class InterstitialActivity extends Activity {
    static final String ACTION_CLOSED = "com.tritondigital.ads.INTERSTITIAL_CLOSED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
