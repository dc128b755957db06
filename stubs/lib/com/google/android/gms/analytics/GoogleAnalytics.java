// Stand-in for Google Analytics v4's GoogleAnalytics (play-services-analytics; its impl is not
// served): a no-op singleton that hands out trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given tracking id; it sends nothing. */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
