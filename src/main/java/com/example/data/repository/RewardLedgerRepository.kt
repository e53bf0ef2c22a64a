/*
 * Keeps a clone-slot ledger as one immutable RewardLedgerState: total unlocked slots, used slots,
 * the reward ids already credited and a newest-first history. The state is read from the key-value
 * store once at construction, or seeded with one free slot when the initialized flag is absent.
 * Each mutating method copies the current state with a new entry at the front, writes it through
 * persist and then publishes it to the flow. This happens under the instance lock, so these
 * read-modify-write steps never interleave.
 */
package com.example.data.repository

import com.example.data.model.RewardEntryType
import com.example.data.model.RewardLedgerEntry
import com.example.data.model.RewardLedgerState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository for the clone slot reward ledger, persisted in a [KeyValueStore]
 * and exposed as a [StateFlow].
 *
 *  - Reward and consumption operations are synchronized.
 *  - Each reward id is credited at most once.
 */
class RewardLedgerRepository(
    private val store: KeyValueStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Runs during construction, so the store and clock must already be usable when the repository
    // is built.
    private val _state = MutableStateFlow(loadOrInitialize())
    val state: StateFlow<RewardLedgerState> = _state.asStateFlow()

    /**
     * Credits a new clone slot if the provided rewardId has not already been processed.
     *
     * @param rewardId Unique ID of the reward.
     * @param sourceLabel Label shown in the history entry's subtitle.
     * @return true if credited successfully, false if rejected (e.g. duplicate ID or empty ID).
     */
    @Synchronized
    fun creditRewardSlot(rewardId: String, sourceLabel: String = "Google AdMob Rewarded Ad"): Boolean {
        // Trimming makes " r1 " and "r1" the same reward, and an id of only spaces is rejected
        // like an empty one.
        val normalizedId = rewardId.trim()
        if (normalizedId.isEmpty()) return false

        val current = _state.value
        // Replay protection: each reward id is credited only once
        if (current.processedRewardIds.contains(normalizedId)) {
            return false
        }

        val entry = RewardLedgerEntry(
            id = normalizedId,
            type = RewardEntryType.REWARDED_AD_CREDIT,
            delta = 1,
            title = "+1 Clone Slot Unlocked",
            subtitle = "Confirmed via $sourceLabel",
            timestampMillis = clock(),
        )

        // Example: with a total of 1 and no processed ids, crediting "r1" gives a total of 2, ids
        // {r1}, and the new entry ahead of the initial one in history.
        val updatedState = current.copy(
            totalUnlockedSlots = current.totalUnlockedSlots + 1,
            processedRewardIds = current.processedRewardIds + normalizedId,
            history = (listOf(entry) + current.history),
        )

        // Persisting before publishing means collectors only see states that are already written
        // to the store.
        persist(updatedState)
        _state.value = updatedState
        return true
    }

    /**
     * Allocates a slot, premium-aware.
     * Returns false if there are no available slots.
     */
    @Synchronized
    fun consumeSlot(
        packageName: String,
        appName: String,
        isPremium: Boolean = false,
        premiumCap: Int = DEFAULT_PREMIUM_SLOTS,
    ): Boolean {
        val current = _state.value
        // Whether a slot is free is decided by availableSlots from the premium flag and cap; an
        // allocation raises usedSlots only and leaves the total and reward ids untouched.
        val avail = current.availableSlots(isPremium, premiumCap)
        if (avail <= 0) return false

        val entry = RewardLedgerEntry(
            id = "use_${packageName}_${clock()}",
            type = RewardEntryType.SLOT_USED,
            delta = -1,
            title = "Slot Allocated: $appName",
            subtitle = packageName,
            timestampMillis = clock(),
        )

        val updatedState = current.copy(
            usedSlots = current.usedSlots + 1,
            history = (listOf(entry) + current.history),
        )

        persist(updatedState)
        _state.value = updatedState
        return true
    }

    /**
     * Releases a previously allocated slot. Returns false if no slot is in use.
     */
    @Synchronized
    fun releaseSlot(packageName: String, appName: String): Boolean {
        val current = _state.value
        // Only the used count is checked, not packageName, so any package may return a slot while
        // at least one is in use.
        if (current.usedSlots <= 0) return false

        val entry = RewardLedgerEntry(
            id = "rel_${packageName}_${clock()}",
            type = RewardEntryType.SLOT_RELEASED,
            delta = 1,
            title = "Slot Returned: $appName",
            subtitle = "Work Profile instance removed ($packageName)",
            timestampMillis = clock(),
        )

        val updatedState = current.copy(
            usedSlots = (current.usedSlots - 1).coerceAtLeast(0),
            history = (listOf(entry) + current.history),
        )

        persist(updatedState)
        _state.value = updatedState
        return true
    }

    /**
     * Clears the store and restores the initial free slot state.
     */
    @Synchronized
    fun resetLedger() {
        // Clearing also removes the processed reward ids, so ids credited before a reset can be
        // credited again afterwards.
        store.clear()
        val fresh = createInitialState()
        persist(fresh)
        _state.value = fresh
    }

    private fun loadOrInitialize(): RewardLedgerState {
        // No flag means a first run or a cleared store; writing the seed at once makes the next
        // load take the read path below.
        if (!store.getBoolean(KEY_INITIALIZED, false)) {
            val initial = createInitialState()
            persist(initial)
            return initial
        }

        // Stored counts are clamped on read, so a store holding total 0 and used -3 loads as total
        // 1 and used 0.
        val total = store.getInt(KEY_TOTAL_UNLOCKED, INITIAL_FREE_SLOTS).coerceAtLeast(INITIAL_FREE_SLOTS)
        val used = store.getInt(KEY_USED_SLOTS, 0).coerceAtLeast(0)
        val rewardIds = store.getStringSet(KEY_PROCESSED_REWARD_IDS, emptySet())
        // A missing or blank history string decodes to an empty list, not to the initial free slot
        // entry.
        val history = decodeHistory(store.getString(KEY_HISTORY_DATA, null))

        return RewardLedgerState(
            totalUnlockedSlots = total,
            usedSlots = used,
            processedRewardIds = rewardIds,
            history = history,
        )
    }

    private fun createInitialState(): RewardLedgerState {
        val entry = RewardLedgerEntry(
            id = "initial_free_slot",
            type = RewardEntryType.INITIAL_FREE_SLOT,
            delta = 1,
            title = "Initial Free Clone Slot",
            subtitle = "Included with NexClone Free plan",
            timestampMillis = clock(),
        )
        return RewardLedgerState(
            totalUnlockedSlots = INITIAL_FREE_SLOTS,
            usedSlots = 0,
            processedRewardIds = emptySet(),
            history = listOf(entry),
        )
    }

    private fun persist(state: RewardLedgerState) {
        store.putBoolean(KEY_INITIALIZED, true)
        store.putInt(KEY_TOTAL_UNLOCKED, state.totalUnlockedSlots)
        store.putInt(KEY_USED_SLOTS, state.usedSlots)
        store.putStringSet(KEY_PROCESSED_REWARD_IDS, state.processedRewardIds)
        store.putString(KEY_HISTORY_DATA, encodeHistory(state.history))
    }

    // One record per line, fields separated by FIELD_SEP; text fields are percent-escaped.
    private fun encodeHistory(entries: List<RewardLedgerEntry>): String {
        // Only the first 100 entries, which are the newest, are written; the in-memory list keeps
        // growing until the next load trims it.
        return entries.take(MAX_HISTORY_ENTRIES).joinToString(RECORD_SEP) { entry ->
            listOf(
                entry.id.escape(),
                entry.type.name,
                entry.delta.toString(),
                entry.title.escape(),
                entry.subtitle.escape(),
                entry.timestampMillis.toString(),
            ).joinToString(FIELD_SEP)
        }
    }

    private fun decodeHistory(raw: String?): List<RewardLedgerEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        // Records with fewer than six fields are skipped instead of failing the whole load, and
        // the index still counts skipped records.
        return raw.split(RECORD_SEP).mapIndexedNotNull { index, record ->
            val fields = record.split(FIELD_SEP)
            if (fields.size < 6) return@mapIndexedNotNull null
            // Fields fall back instead of throwing: a blank id becomes entry_<index>, an unknown
            // type becomes INITIAL_FREE_SLOT, and an unparsable delta or timestamp becomes 0.
            RewardLedgerEntry(
                id = fields[0].unescape().ifBlank { "entry_$index" },
                type = runCatching { RewardEntryType.valueOf(fields[1]) }
                    .getOrDefault(RewardEntryType.INITIAL_FREE_SLOT),
                delta = fields[2].toIntOrNull() ?: 0,
                title = fields[3].unescape(),
                subtitle = fields[4].unescape(),
                timestampMillis = fields[5].toLongOrNull() ?: 0L,
            )
        }
    }

    // The percent sign is escaped first, so literal text "%7C" becomes "%257C" and is not later
    // read as an escaped separator.
    private fun String.escape(): String =
        replace("%", "%25").replace(FIELD_SEP, "%7C").replace("\n", "%0A")

    // Replacements run in reverse order, restoring %25 last so the percent signs it yields are not
    // decoded a second time.
    private fun String.unescape(): String =
        replace("%0A", "\n").replace("%7C", FIELD_SEP).replace("%25", "%")

    companion object {
        const val DEFAULT_PREMIUM_SLOTS = 25
        const val INITIAL_FREE_SLOTS = 1

        private const val KEY_INITIALIZED = "ledger_initialized"
        private const val KEY_TOTAL_UNLOCKED = "total_unlocked_slots"
        private const val KEY_USED_SLOTS = "used_slots"
        private const val KEY_PROCESSED_REWARD_IDS = "processed_reward_ids"
        private const val KEY_HISTORY_DATA = "history_json"

        // Records are split on newline and fields on the pipe, which is why escape removes both
        // characters from text fields.
        private const val RECORD_SEP = "\n"
        private const val FIELD_SEP = "|"
        private const val MAX_HISTORY_ENTRIES = 100
    }
}
