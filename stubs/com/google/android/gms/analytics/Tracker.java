// Stand-in for Google Analytics for Android (play-services-analytics, not served): a tracker for
// one property id. A sent hit is checked as the collector checks it (a hit type is required),
// logged as its Measurement Protocol payload and kept in sentHits, in order, in place of the
// upload.
package com.google.android.gms.analytics;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    public final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("&tid", trackingId);
        hit.putAll(params);
        if (hit.get("&t") == null) {
            Log.w("GAv4", "Missing hit type parameter, hit dropped: " + hit);
            return;
        }
        Uri.Builder payload = new Uri.Builder();
        for (Map.Entry<String, String> entry : hit.entrySet()) {
            if (entry.getValue() != null) payload.appendQueryParameter(entry.getKey().substring(1), entry.getValue());
        }
        Log.i("GAv4", "hit " + payload.build().getEncodedQuery());
        sentHits.add(hit);
    }
}
