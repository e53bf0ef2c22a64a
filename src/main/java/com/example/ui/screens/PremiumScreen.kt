/*
 * Renders the subscription offer from a single PremiumEntitlement value: a summary card, the
 * billing status line, one card per plan or an empty-state card, and a restore button. The slot
 * count, premium badge, status color and active plan are all derived from that entitlement, so the
 * screen redraws correctly whenever the caller passes a new one. PlanCard gets only its plan, an
 * active flag and the shared onSubscribe callback, which it calls with the plan's productId.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PremiumEntitlement
import com.example.data.model.SubscriptionPlanUi
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.components.StatusPill
import com.example.ui.theme.LocalNexCloneColors

/**
 * Premium plans from Play Billing. Subscribe and restore only call back; BillingManager reports
 * the outcome through the snackbar.
 */
@Composable
fun PremiumScreen(
    entitlement: PremiumEntitlement,
    onBack: () -> Unit,
    onSubscribe: (productId: String) -> Unit,
    onRestorePurchases: () -> Unit
) {
    val colors = LocalNexCloneColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("premium_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NexCloneTopBar(title = "NexClone Premium", onNavigateBack = onBack)
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            NexCloneCard(borderColor = colors.cyanAccent.copy(alpha = 0.5f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.WorkspacePremium, contentDescription = null, tint = colors.cyanAccent, modifier = Modifier.size(36.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(
                        "Premium",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The badge appears only while isPremium is true. The plan list below also
                    // uses that flag to decide which card is active.
                    if (entitlement.isPremium) {
                        StatusPill(
                            text = "Premium active",
                            color = colors.successContainer,
                            contentColor = colors.success,
                            modifier = Modifier.testTag("premium_active_badge")
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The slot figure comes from maxCloneSlots, so this line follows whatever limit
                // the entitlement reports. For example, a value of 25 reads "Up to 25 clone
                // slots".
                Text(
                    text = "• Up to ${entitlement.maxCloneSlots} clone slots\n• No banner or rewarded ads\n• Same Work Profile isolation and privacy",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The status line is always shown. It takes the warning color while billingConnected
            // is false and the normal secondary color otherwise.
            Text(
                text = entitlement.billingStatusMessage,
                modifier = Modifier.testTag("premium_billing_status"),
                style = MaterialTheme.typography.bodySmall,
                color = if (entitlement.billingConnected) MaterialTheme.colorScheme.onSurfaceVariant else colors.warning
            )

            // An empty plan list shows the placeholder card instead of plan cards. The restore
            // button below stays available either way.
            if (entitlement.plans.isEmpty()) {
                EmptyStateCard(
                    icon = Icons.Filled.WorkspacePremium,
                    title = "No Plans Available",
                    message = "Subscription plans appear here once Google Play Billing answers.",
                    modifier = Modifier.testTag("premium_no_plans")
                )
            } else {
                // A plan counts as active only when isPremium is true and activeProductId equals
                // that plan's productId. A leftover activeProductId without premium marks no card,
                // and neither does premium on a product missing from plans.
                entitlement.plans.forEach { plan ->
                    PlanCard(plan = plan, isActive = entitlement.isPremium && entitlement.activeProductId == plan.productId, onSubscribe = onSubscribe)
                }
            }

            // Restore is always shown, for premium users too and when no plans loaded, and it only
            // calls onRestorePurchases.
            OutlinedButton(
                onClick = onRestorePurchases,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("premium_restore_button"),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Restore Purchases") }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * One plan card: the title with an optional badge, the price and billing period, and a full-width
 * button that subscribes or marks the current plan.
 */
@Composable
private fun PlanCard(plan: SubscriptionPlanUi, isActive: Boolean, onSubscribe: (String) -> Unit) {
    val colors = LocalNexCloneColors.current
    NexCloneCard(modifier = Modifier.testTag("premium_plan_${plan.productId}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                plan.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            // badgeText is optional. When it is null, no pill is drawn and the title keeps the
            // whole row.
            plan.badgeText?.let { StatusPill(text = it, color = colors.cyanContainer, contentColor = colors.cyanAccent) }
        }
        Spacer(Modifier.height(4.dp))
        // Price and period are shown exactly as the plan supplies them, with no formatting or
        // currency handling here.
        Text(plan.formattedPrice, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Text(plan.billingPeriodLabel, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        // enabled is false only for the active plan, whose label becomes Current Plan. Any other
        // plan can be tapped and sends its productId.
        Button(
            onClick = { onSubscribe(plan.productId) },
            // Kept enabled when the store lacks the plan: BillingManager explains why in a snackbar.
            enabled = !isActive,
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("premium_subscribe_${plan.productId}"),
            shape = RoundedCornerShape(12.dp)
        ) { Text(if (isActive) "Current Plan" else "Subscribe") }
    }
}
