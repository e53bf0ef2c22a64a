// Stand-in for the Google Mobile Ads SDK class of this name: no ad service is reachable here (see README).
// Only the members that RewardedAdManager and AdMobBannerFooter call are present.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public Builder() {}

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
