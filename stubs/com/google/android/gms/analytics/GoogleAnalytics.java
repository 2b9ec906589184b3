/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics. The real
 * play-services-analytics needs play-services-analytics-impl, which no registry here serves. Only
 * the members sdk.utils.AnalyticsTrackers calls are present, and nothing is ever sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }

        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
