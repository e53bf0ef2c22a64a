/*
 * Ledger totals for clone slots, plus reward IDs that have already been processed.
 */
package com.example.data.model

data class RewardLedgerState(
    val totalUnlockedSlots: Int = 1,
    val usedSlots: Int = 0,
    val processedRewardIds: Set<String> = emptySet(),
    val history: List<RewardLedgerEntry> = emptyList()
) {
    fun availableSlots(isPremium: Boolean, premiumMaxSlots: Int = 25): Int {
        // E.g. 3 unlocked and 5 used: premium yields 25-5=20, while non-premium clamps -2 to 0.
        val effectiveTotal = if (isPremium) maxOf(totalUnlockedSlots, premiumMaxSlots) else totalUnlockedSlots
        return (effectiveTotal - usedSlots).coerceAtLeast(0)
    }
}
