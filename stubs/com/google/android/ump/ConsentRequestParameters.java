// Stand-in for the Google User Messaging Platform (UMP) class of this name: no consent service is reachable here (see README).
// Only the members that RewardedAdManager calls are present.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static class Builder {
        public Builder() {}

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
