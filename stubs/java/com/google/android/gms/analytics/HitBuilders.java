// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), not the real library.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder() {
            // Keys here lack the leading ampersand that the Google Analytics library puts on its
            // hit fields, such as &t and &ec.
            fields.put("t", "event");
        }

        private EventBuilder set(String key, String value) {
            if (value == null) fields.remove(key); else fields.put(key, value);
            return this;
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", Long.toString(value));
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
