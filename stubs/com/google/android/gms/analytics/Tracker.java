/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (see GoogleAnalytics in
 * this package). Every setter is accepted and every hit is dropped: this tracker sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
