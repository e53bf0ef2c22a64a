package com.example.workprofile

import com.example.data.model.CloneEligibility

/**
 * Stateless rule chain. Checks run in a fixed order and the first match decides the verdict.
 */
object WorkProfileEligibilityEvaluator {

    /**
     * Evaluates whether a standard Android package is eligible to be cloned.
     */
    fun evaluate(
        packageName: String,
        selfPackageName: String,
        isSystemApp: Boolean,
        hasLauncherActivity: Boolean,
        isAlreadyInWorkProfile: Boolean,
        isNexCloneProfileOwner: Boolean
    ): EligibilityResult {
        // Order decides overlapping cases. For example, a system app without a launcher activity
        // is NOT_LAUNCHABLE, and an app already in the profile never reaches the system-app
        // branch.
        return when {
            // 1. Prevent self-cloning
            packageName == selfPackageName -> EligibilityResult(
                eligibility = CloneEligibility.SELF_APP,
                explanation = "NexClone itself manages the profile workflow and cannot be cloned as a secondary target."
            )

            // 2. Must have a launchable activity to be usable as a standalone Work Profile app
            !hasLauncherActivity -> EligibilityResult(
                eligibility = CloneEligibility.NOT_LAUNCHABLE,
                explanation = "This package has no launchable home activity and cannot be opened as a standalone Work Profile app."
            )

            // 3. Already installed inside work profile
            isAlreadyInWorkProfile -> EligibilityResult(
                eligibility = CloneEligibility.ALREADY_IN_WORK_PROFILE,
                explanation = "An isolated instance of this app is already installed in your Android Work Profile."
            )

            // 4. Handle system apps (eligible for system enabling if we are Profile Owner)
            isSystemApp -> {
                // Only the profile owner can enable system apps through DevicePolicyManager.
                // Profiles managed by another owner fall back to a Play install, the same result
                // as regular apps.
                if (isNexCloneProfileOwner) {
                    EligibilityResult(
                        eligibility = CloneEligibility.ELIGIBLE_SYSTEM_ENABLE,
                        explanation = "Eligible for direct enablement inside the Work Profile via Android DevicePolicyManager.enableSystemApp()."
                    )
                } else {
                    EligibilityResult(
                        eligibility = CloneEligibility.ELIGIBLE_PLAY_STORE_INSTALL,
                        explanation = "System app. Because another Profile Owner manages the active Work Profile, secondary installation must be completed through Google Play inside the Work Profile."
                    )
                }
            }

            // 5. Regular user apps are installed via Google Play inside the Work Profile
            else -> EligibilityResult(
                eligibility = CloneEligibility.ELIGIBLE_PLAY_STORE_INSTALL,
                explanation = "Eligible for isolated Work Profile installation. Android sandboxing requires confirming installation via Google Play inside the Work Profile."
            )
        }
    }
}
