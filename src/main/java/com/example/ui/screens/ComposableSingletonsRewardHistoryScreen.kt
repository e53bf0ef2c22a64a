/*
 * Holds the fixed content of the reward history screen as composable lambdas in one object, built
 * once and reused. Two are lazy-list items: an explanation card that nests a column lambda, and an
 * empty-state card for the ledger.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.components.EmptyStateCard
import com.example.ui.components.NexCloneCard

/** Static composable lambdas shared by the reward history screen. */
object ComposableSingletonsRewardHistoryScreen {
    /**
     * Reads slotExplanationContent only when this lambda runs, not while the object initializes, so
     * the later declaration is already set; calling it during initialization would break that order.
     */
    internal val slotExplanationItem: @Composable LazyItemScope.() -> Unit = {
        NexCloneCard(
            contentPadding = 14.dp,
            content = slotExplanationContent
        )
    }
    /**
     * Column content for the card: titleSmall heading, 4 dp gap, then bodySmall text in the
     * theme's variant color.
     */
    internal val slotExplanationContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "How Clone Slots Work",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "A clone slot is an entitlement to request an additional managed Work Profile app instance — not a guarantee that every app or OEM supports a second copy. Duplicate reward callbacks for the same ad impression are automatically rejected. Counters are stored locally using EncryptedSharedPreferences.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    /**
     * Lazy-list item showing an empty-state card with a lock icon and the fixed title and message.
     */
    internal val emptyLedgerItem: @Composable LazyItemScope.() -> Unit = {
        EmptyStateCard(
            icon = Icons.Default.Lock,
            title = "No Ledger Entries",
            message = "Your initial free slot and rewarded ad unlocks appear here."
        )
    }
}
