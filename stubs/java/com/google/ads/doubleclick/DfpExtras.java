/*
 * Stand-in for Google's legacy ads SDK (com.google.ads.doubleclick): the custom targeting values
 * that go with an ad request.
 */
package com.google.ads.doubleclick;

import java.util.HashMap;
import java.util.Map;

public class DfpExtras {
    private final Map<String, Object> extras = new HashMap<String, Object>();

    public DfpExtras addExtra(String key, Object value) {
        extras.put(key, value);
        return this;
    }
}
