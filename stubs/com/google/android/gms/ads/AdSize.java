// Stand-in for the Google Mobile Ads SDK class of this name: no ad service is reachable here (see README).
// Only the members that RewardedAdManager and AdMobBannerFooter call are present.
package com.google.android.gms.ads;

public class AdSize {
    /** Standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
