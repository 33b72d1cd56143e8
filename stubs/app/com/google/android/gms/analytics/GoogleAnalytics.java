// Stand-in for Google Analytics' GoogleAnalytics entry point (play-services-analytics, not served here):
// hands out trackers that log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on every call, while the real getInstance returns one shared instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    /** The tracker id is read from the string resource named by trackingId. */
    public Tracker newTracker(int trackingId) {
        return new Tracker(context.getString(trackingId));
    }
}
