/*
 * Stand-in for Google Analytics' EasyTracker, an analytics service: events are only written to
 * the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class EasyTracker {
    private static final EasyTracker sTracker = new EasyTracker();

    public static EasyTracker getTracker() {
        return sTracker;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("EasyTracker", category + "/" + action + "/" + label + "/" + value);
    }
}
