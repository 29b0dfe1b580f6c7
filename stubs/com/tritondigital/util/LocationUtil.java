// Stand-in for the Triton Digital mobile SDK's LocationUtil (the SDK is not served here). Ad
// requests here carry no location, so there is nothing to prefetch.
package com.tritondigital.util;

import android.content.Context;

public final class LocationUtil {
    private LocationUtil() {
    }

    public static void prefetchNetworkLocation(Context context) {
    }
}
