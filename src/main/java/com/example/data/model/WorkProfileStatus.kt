/*
 * Immutable snapshot of a work-profile check: the detected availability, platform capability
 * flags, the user handles found and display text, plus two flags recomputed on every read.
 */
package com.example.data.model

import android.os.UserHandle

data class WorkProfileStatus(
    val availability: WorkProfileAvailability,
    val isManagedUsersSupported: Boolean,
    val isProvisioningAllowed: Boolean,
    val isNexCloneProfileOwner: Boolean,
    val isDeviceOwnerPresent: Boolean,
    val detectedProfileCount: Int,
    val workUserHandle: UserHandle? = null,
    val personalUserHandle: UserHandle? = null,
    val summaryTitle: String,
    val diagnosticMessage: String,
    val oemGuidance: String
) {
    /**
     * True only when a work handle was found and availability is one of the two ACTIVE states; a
     * handle alone is not enough.
     */
    val hasActiveWorkProfile: Boolean
        get() = workUserHandle != null &&
            (availability == WorkProfileAvailability.ACTIVE_MANAGED_BY_NEXCLONE ||
             availability == WorkProfileAvailability.ACTIVE_EXTERNAL_WORK_PROFILE)

    /**
     * Offered only when no active profile exists and both platform checks pass.
     */
    val canStartProvisioning: Boolean
        get() = !hasActiveWorkProfile &&
            isManagedUsersSupported &&
            isProvisioningAllowed
}
