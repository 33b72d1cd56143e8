// Stand-in for Google Analytics' Tracker (play-services-analytics, not served here): keeps its settings
// and the screen name, and logs each hit with android.util.Log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String trackingId;
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        params.put("advertisingIdCollection", String.valueOf(enabled));
    }

    public void enableExceptionReporting(boolean enabled) {
        params.put("exceptionReporting", String.valueOf(enabled));
    }

    public void enableAutoActivityTracking(boolean enabled) {
        params.put("autoActivityTracking", String.valueOf(enabled));
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(params);
        all.putAll(hit);
        all.put("&tid", trackingId);
        Log.i(TAG, "hit " + all);
    }
}
