// Stand-in for the Google User Messaging Platform (UMP) class of this name: no consent service is reachable here (see README).
// Only the members that RewardedAdManager calls are present.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed normally or was not needed. */
        void onConsentFormDismissed(FormError formError);
    }
}
