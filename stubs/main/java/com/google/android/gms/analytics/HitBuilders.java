// Stand-in for Google Analytics' HitBuilders: each builder collects its hit's fields in a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Neither builder sets the hit type "&t" here, while the library's builders set it to "event" and
 * "screenview".
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            hit.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
