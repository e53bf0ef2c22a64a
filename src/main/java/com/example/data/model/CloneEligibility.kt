/*
 * Classifies whether an app can be cloned, with a badge label; only the two ELIGIBLE values are
 * actionable.
 */
package com.example.data.model

enum class CloneEligibility(val badgeLabel: String, val isActionable: Boolean) {
    ELIGIBLE_PLAY_STORE_INSTALL("Eligible", true),
    ELIGIBLE_SYSTEM_ENABLE("System Enable", true),
    ALREADY_IN_WORK_PROFILE("In Work Profile", false),
    NOT_LAUNCHABLE("Not Launchable", false),
    SELF_APP("NexClone App", false)
}
