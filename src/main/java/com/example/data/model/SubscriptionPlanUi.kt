/*
 * Display fields for one subscription plan, including store availability and an optional badge.
 */
package com.example.data.model

data class SubscriptionPlanUi(
    val productId: String,
    val title: String,
    val billingPeriodLabel: String,
    val formattedPrice: String,
    val isAvailableInStore: Boolean,
    val badgeText: String? = null
)
