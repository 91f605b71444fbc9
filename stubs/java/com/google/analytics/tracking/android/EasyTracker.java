/*
 * Stand-in for Google Analytics (com.google.analytics.tracking.android): logs each hit instead of
 * sending it.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only logs; the real tracker queues the hit for sending.
     */
    public void sendView(String screenName) {
        Log.i("GAV3", "screen: " + screenName);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i("GAV3", "event: " + category + "/" + action + "/" + label + "/" + value);
    }
}
