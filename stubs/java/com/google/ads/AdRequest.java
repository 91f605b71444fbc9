/*
 * Stand-in for Google's legacy ads SDK (com.google.ads): a request only carries its extras.
 */
package com.google.ads;

import com.google.ads.doubleclick.DfpExtras;

public class AdRequest {
    /**
     * Only NO_FILL here; the SDK's enum has more codes.
     */
    public enum ErrorCode { NO_FILL }

    private DfpExtras networkExtras;

    public AdRequest setNetworkExtras(DfpExtras extras) {
        networkExtras = extras;
        return this;
    }
}
