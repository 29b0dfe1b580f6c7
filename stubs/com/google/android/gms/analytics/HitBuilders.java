// Stand-in for Google Analytics for Android (play-services-analytics, not served): builds the
// parameter map of an event hit (&ec category, &ea action, &el label).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> _params = new HashMap<>();

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder set(String name, String value) {
            if (name != null) _params.put(name, value);
            return this;
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public Map<String, String> build() {
            return new HashMap<>(_params);
        }
    }
}
