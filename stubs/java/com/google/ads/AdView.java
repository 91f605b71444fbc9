/*
 * Stand-in for Google's legacy ads SDK (com.google.ads): a banner view that shows nothing and
 * loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    /** No ad ever arrives, so the view takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Sends nothing, unlike the SDK, which requests a banner.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
