/*
 * Kinds of clone-slot ledger entries, each paired with readable label text.
 */
package com.example.data.model

enum class RewardEntryType(val label: String) {
    INITIAL_FREE_SLOT("Initial Free Slot"),
    REWARDED_AD_CREDIT("Rewarded Ad"),
    SLOT_USED("Clone Slot Used"),
    SLOT_RELEASED("Slot Released")
}
