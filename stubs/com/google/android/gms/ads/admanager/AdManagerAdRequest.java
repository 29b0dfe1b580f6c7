// Stand-in for Google Ad Manager's AdManagerAdRequest (play-services-ads is not served here):
// a request with its custom targeting.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public final class AdManagerAdRequest {
    private final Bundle _customTargeting;

    private AdManagerAdRequest(Bundle customTargeting) {
        _customTargeting = customTargeting;
    }

    public Bundle getCustomTargeting() {
        return _customTargeting;
    }

    public static final class Builder {
        private final Bundle _customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            _customTargeting.putString(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new Bundle(_customTargeting));
        }
    }
}
