/*
 * Stand-in for Google Analytics (com.google.analytics.tracking.android), which is not served by
 * any registry. Hits are only logged, so there is nothing to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ignored here; the real manager sets the dispatch interval.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }
}
