// Stand-in for the Google Mobile Ads SDK class of this name: no ad service is reachable here (see README).
// Only the members that RewardedAdManager and AdMobBannerFooter call are present.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
