/*
 * Work profile states: two active variants, one where provisioning is allowed, and three
 * unavailable reasons.
 */
package com.example.data.model

enum class WorkProfileAvailability {
    ACTIVE_MANAGED_BY_NEXCLONE,
    ACTIVE_EXTERNAL_WORK_PROFILE,
    NOT_CONFIGURED_PROVISIONING_ALLOWED,
    UNAVAILABLE_NO_MANAGED_USERS_FEATURE,
    UNAVAILABLE_DEVICE_OWNER_PRESENT,
    UNAVAILABLE_PROVISIONING_BLOCKED
}
