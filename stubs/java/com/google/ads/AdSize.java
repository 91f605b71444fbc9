/*
 * Stand-in for Google's legacy ads SDK (com.google.ads): the standard banner sizes in dp.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize IAB_BANNER = new AdSize(468, 60);
    public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The SDK class also offers getWidth; this stub does not.
     */
    public int getHeight() {
        return height;
    }
}
