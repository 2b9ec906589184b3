/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (see GoogleAnalytics
 * in this package). Only the screen-view builder AnalyticsTrackers uses is here; it builds an
 * empty hit, which Tracker.send drops.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
