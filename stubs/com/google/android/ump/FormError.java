// Stand-in for the Google User Messaging Platform (UMP) class of this name: no consent service is reachable here (see README).
// Only the members that RewardedAdManager calls are present.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
