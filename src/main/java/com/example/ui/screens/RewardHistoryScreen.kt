/*
 * Draws the clone-slot ledger screen from a RewardLedgerState and a PremiumEntitlement that the
 * caller supplies. A top bar sits above a width-capped lazy list. The list holds three stat cards,
 * an intro card, a shared explanation item, a heading with the entry count, and then either an
 * empty-state card or one row per history entry. The screen computes the available-slot count and
 * a remembered date formatter once per composition and passes the formatter down to every row.
 * Each row picks its colours and sign prefix from whether its delta is negative.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PremiumEntitlement
import com.example.data.model.RewardLedgerEntry
import com.example.data.model.RewardLedgerState
import com.example.ui.components.GlassCard
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.components.StatMetricCard
import com.example.ui.components.StatusPill
import com.example.ui.theme.LocalNexCloneColors
import com.example.ui.theme.NexCloneSemanticColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own: every figure comes from the two arguments, so new ledger or
 * entitlement values recompose the whole screen. The back action is only forwarded to the top bar.
 */
@Composable
fun RewardHistoryScreen(
    ledgerState: RewardLedgerState,
    entitlement: PremiumEntitlement,
    onNavigateBack: () -> Unit,
) {
    val colors = LocalNexCloneColors.current
    // Hands the available count to the ledger state, passing the premium flag and slot cap, so the
    // Available card shows whatever that method returns rather than a figure worked out here.
    val availableSlots = ledgerState.availableSlots(
        entitlement.isPremium,
        entitlement.maxCloneSlots,
    )
    // remember builds one formatter on first composition and reuses it for every row and
    // recomposition. The pattern gives an abbreviated month, two-digit day, four-digit year and
    // 24-hour time in the default locale read at that moment.
    val formatter = remember {
        SimpleDateFormat("MMM dd, yyyy · HH:mm", Locale.getDefault())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("reward_history_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NexCloneTopBar(title = "Clone Slot Ledger", onNavigateBack = onNavigateBack)
        // On wide screens the content is capped at 720dp and pinned to the top start. It keeps
        // 16dp side padding so rows never touch the screen edges.
        Box(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 20.dp),
            ) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each of the three cards has weight 1f, so they split the row width
                        // equally whatever their text lengths.
                        StatMetricCard(
                            label = "Unlocked",
                            value = if (entitlement.isPremium) maxOf(ledgerState.totalUnlockedSlots, entitlement.maxCloneSlots).toString() else ledgerState.totalUnlockedSlots.toString(),
                            supporting = if (entitlement.isPremium) "Premium cap" else "Free + ads",
                            icon = Icons.Filled.PlayCircle,
                            accent = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.weight(1f),
                        )
                        StatMetricCard(
                            label = "Used",
                            value = ledgerState.usedSlots.toString(),
                            supporting = "Allocated",
                            icon = Icons.Filled.History,
                            accent = colors.warning,
                            modifier = Modifier.weight(1f),
                        )
                        StatMetricCard(
                            label = "Available",
                            value = availableSlots.toString(),
                            supporting = "Ready now",
                            icon = Icons.Filled.ConfirmationNumber,
                            accent = colors.success,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                item {
                    GlassCard(modifier = Modifier.fillMaxWidth(), contentPadding = 20) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.ConfirmationNumber,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                text = "This ledger records every free-slot unlock, premium credit, and clone consumption. Premium keeps the same audit trail even though they spawn more often.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Adds the slotExplanationItem content as its own list item between the intro card
                // and the ledger heading.
                item(content = ComposableSingletonsRewardHistoryScreen.slotExplanationItem)

                item {
                    Text(
                        text = "Chronological Ledger (${ledgerState.history.size})",
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }

                // An empty history produces exactly one placeholder card in place of rows, so the
                // list never ends at a bare heading.
                if (ledgerState.history.isEmpty()) {
                    item {
                        GlassCard(modifier = Modifier.fillMaxWidth(), contentPadding = 24) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = "No slot ledger activity yet",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Text(
                                    text = "Watch an ad, buy credits, or spawn a clone to start building your account history.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                } else {
                    // Keying by entry id keeps each row's identity across inserts and reorders.
                    // Ids must be unique within history, because a lazy list rejects duplicate
                    // keys at runtime.
                    items(ledgerState.history, key = { it.id }) { entry ->
                        RewardHistoryEntryItem(entry = entry, colors = colors, formatter = formatter)
                    }
                }
            }
        }
    }
}

/** One ledger row: type label, title, subtitle and date, with the signed slot change at the end. */
@Composable
private fun RewardHistoryEntryItem(
    entry: RewardLedgerEntry,
    colors: NexCloneSemanticColors,
    formatter: SimpleDateFormat,
) {
    // Zero counts as positive, so a delta of 0 gets success colours and shows "+0".
    val positive = entry.delta >= 0
    NexCloneCard(
        modifier = Modifier.testTag("ledger_entry_${entry.id}"),
        cornerRadius = 14.dp,
        contentPadding = 14.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) lets the text column take all the leftover width, which pushes the delta
            // to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // The pill shows the entry type's label with success colours for gains and warning
                // colours for losses, matching the delta text on the right.
                StatusPill(
                    text = entry.type.label,
                    color = if (positive) colors.successContainer else colors.warningContainer,
                    contentColor = if (positive) colors.success else colors.warning,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = entry.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = entry.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = formatter.format(Date(entry.timestampMillis)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                text = if (positive) "+${entry.delta}" else entry.delta.toString(),
                color = if (positive) colors.success else colors.warning,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
