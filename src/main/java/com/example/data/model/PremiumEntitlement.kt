/*
 * Holds subscription state for display; defaults describe a non-premium user with no billing
 * connection and a 25-slot cap.
 */
package com.example.data.model

data class PremiumEntitlement(
    val isPremium: Boolean = false,
    val activeProductId: String? = null,
    val maxCloneSlots: Int = 25,
    val billingConnected: Boolean = false,
    val billingStatusMessage: String = "Connecting to Google Play Billing…",
    val plans: List<SubscriptionPlanUi> = emptyList()
)
