/*
 * Stand-in for Google's legacy ads SDK (com.google.ads): every request ends in NO_FILL, reported
 * later on the main looper, never inside loadAd, as the real SDK reports from the network.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private final Runnable reportNoFill = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
        }
    };

    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(reportNoFill);
    }

    /**
     * Always false here, and show does nothing; the SDK gives true once an ad has loaded.
     */
    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void stopLoading() {
        handler.removeCallbacks(reportNoFill);
    }
}
