// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), not the real library: hits go to logcat only.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d("GoogleAnalytics", trackingId + " " + hit);
    }
}
