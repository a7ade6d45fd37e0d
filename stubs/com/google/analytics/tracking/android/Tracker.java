// Stand-in for the Google Analytics for Android v3 class Tracker: keeps and logs the hits it is
// given and sends nothing (the analytics service is not served anywhere).
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    static final String TAG = "StandInAnalytics";

    private final String trackingId;
    private final List<Map<String, String>> sentHits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        sentHits.add(hit);
        Log.d(TAG, trackingId + " " + hit);
    }

    // The hits kept so far, oldest first (the live list, for tests to read or clear).
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
