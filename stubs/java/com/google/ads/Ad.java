/*
 * Stand-in for Google's legacy AdMob/DFP ads SDK (com.google.ads), which is not served by any
 * registry. It only lets the app's code run: no ad is ever requested or shown.
 */
package com.google.ads;

/** Something that loads ads: the banner view or the interstitial. */
public interface Ad {
}
