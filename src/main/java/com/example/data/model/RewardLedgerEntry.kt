/*
 * One record of a slot change; delta gives the amount and timestampMillis gives when.
 */
package com.example.data.model

data class RewardLedgerEntry(
    val id: String,
    val type: RewardEntryType,
    val delta: Int,
    val title: String,
    val subtitle: String,
    val timestampMillis: Long
)
