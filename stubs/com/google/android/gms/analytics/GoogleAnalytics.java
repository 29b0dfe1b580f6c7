// Stand-in for Google Analytics for Android (play-services-analytics, not served; its collection
// servers are outside this machine): one instance per app that makes trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics _instance;

    final Context _context;

    private GoogleAnalytics(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null || _instance._context != context.getApplicationContext()) {
            _instance = new GoogleAnalytics(context);
        }
        return _instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
