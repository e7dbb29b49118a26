package com.mivorio.dev844351.app981088;

import android.util.Log;

/**
 * Stand-in for the analytics service (the README lists it): no analytics SDK is available here,
 * so events are recorded to the log (tag "Analytics").
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + "/" + label);
    }
}
