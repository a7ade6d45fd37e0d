// Stand-in for the Google Analytics for Android v3 class MapBuilder: builds the parameter map of
// an event hit (the analytics service is not served anywhere).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> parameters = new HashMap<String, String>();

    private MapBuilder() {
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.parameters.put(Fields.HIT_TYPE, "event");
        builder.parameters.put("&ec", category);
        builder.parameters.put("&ea", action);
        builder.parameters.put("&el", label);
        if (value != null) {
            builder.parameters.put("&ev", value.toString());
        }
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(parameters);
    }
}
