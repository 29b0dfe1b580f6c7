// Stand-in for the Triton Digital mobile SDK's AnalyticsTracker (the SDK is not served here): one
// tracker per app with the count-up timer that times an ad. getTracker$1 keeps the shrunk build's
// name.
package com.tritondigital.util;

import android.content.Context;

public class AnalyticsTracker {
    private static AnalyticsTracker _tracker;

    public final Debug.CountUpTimer mCountUpTimer = new Debug.CountUpTimer();

    public static synchronized AnalyticsTracker getTracker$1(Context context) {
        if (_tracker == null) {
            _tracker = new AnalyticsTracker();
        }
        return _tracker;
    }
}
