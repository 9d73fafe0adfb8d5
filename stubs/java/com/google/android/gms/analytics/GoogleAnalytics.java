// Stand-in for Google Analytics (play-services-analytics; its implementation is not served by the
// registry): hands out trackers that only keep what is set on them. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** The configuration resource (R.xml.tracker_config) is kept by the tracker, not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
