// Stand-in for the app's IMA video-ad player (com.quavaren.ima; the Interactive Media Ads SDK is
// not served here). There is no ad server, so it finishes at once without an ad, and its caller
// plays the stream.
package com.quavaren.ima;

import android.app.Activity;
import android.os.Bundle;

public class ImaVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
