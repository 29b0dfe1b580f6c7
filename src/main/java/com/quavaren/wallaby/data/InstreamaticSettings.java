package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * Instreamatic voice-ad settings. limit is in minutes between ads: 0 always, -1 once.
 */
public class InstreamaticSettings {
    public final int limit;

    public InstreamaticSettings(final JsonObject json) {
        limit = Feature.getSettingInt(json, "limit");
    }
}
