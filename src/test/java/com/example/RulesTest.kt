/*
 * Plain JVM tests, with no Robolectric runner, of the reward ledger, the preferences repository
 * and the clone-eligibility rules. MapStore sits in place of the encrypted store, so tests can
 * write raw values under the repositories' keys and reload from the same store.
 */
package com.example

import com.example.data.model.AppLanguage
import com.example.data.model.CloneEligibility
import com.example.data.model.RewardEntryType
import com.example.data.model.ThemeMode
import com.example.data.repository.KeyValueStore
import com.example.data.repository.PreferencesRepository
import com.example.data.repository.RewardLedgerRepository
import com.example.workprofile.WorkProfileEligibilityEvaluator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A map behind the KeyValueStore interface, for the repositories' own rules. */
class MapStore : KeyValueStore {
    /**
     * Values are stored without their type, so a getter cast to another type fails with
     * ClassCastException.
     */
    val map = HashMap<String, Any>()
    /**
     * A missing key reads as null and falls back to the default.
     */
    override fun getString(key: String, defaultValue: String?) = map[key] as String? ?: defaultValue
    override fun getBoolean(key: String, defaultValue: Boolean) = map[key] as Boolean? ?: defaultValue
    override fun getInt(key: String, defaultValue: Int) = map[key] as Int? ?: defaultValue
    /**
     * The cast cannot check element types, so any stored Set passes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defaultValue: Set<String>) = map[key] as Set<String>? ?: defaultValue
    override fun putString(key: String, value: String) { map[key] = value }
    override fun putBoolean(key: String, value: Boolean) { map[key] = value }
    override fun putInt(key: String, value: Int) { map[key] = value }
    override fun putStringSet(key: String, value: Set<String>) { map[key] = value }
    override fun clear() = map.clear()
}

class RewardLedgerRulesTest {
    private val store = MapStore()
    /**
     * The fixed clock makes each timestamp 1000, so states built at different moments compare
     * equal.
     */
    private val ledger = RewardLedgerRepository(store, clock = { 1_000L })

    /**
     * " r1 " is trimmed to "r1", so the second credit is a duplicate, and a blank id is refused.
     * The total of 2 is the starting slot (see the reset test) plus one credit.
     */
    @Test fun rewardIdIsCreditedOnceTrimmedAndBlankIsRefused() {
        assertTrue(ledger.creditRewardSlot(" r1 "))
        assertFalse(ledger.creditRewardSlot("r1"))
        assertFalse(ledger.creditRewardSlot("   "))
        assertEquals(2, ledger.state.value.totalUnlockedSlots)
        assertEquals(RewardEntryType.REWARDED_AD_CREDIT, ledger.state.value.history.first().type)
    }

    /**
     * There is one free slot, so "b" is refused once "a" uses it. As premium with a cap of 2, "b"
     * fits (1 < 2), but "c" is refused at 2.
     */
    @Test fun consumeRefusesAtZeroAndHonoursPremiumAndItsCap() {
        assertTrue(ledger.consumeSlot("a", "A"))
        assertFalse(ledger.consumeSlot("b", "B"))
        assertTrue(ledger.consumeSlot("b", "B", isPremium = true, premiumCap = 2))
        assertFalse(ledger.consumeSlot("c", "C", isPremium = true, premiumCap = 2))
        assertEquals(2, ledger.state.value.usedSlots)
    }

    /**
     * Release is refused at 0 used. After one use and one release, the single slot is available
     * again.
     */
    @Test fun releaseRefusesWhenNothingIsUsed() {
        assertFalse(ledger.releaseSlot("a", "A"))
        ledger.consumeSlot("a", "A")
        assertTrue(ledger.releaseSlot("a", "A"))
        assertEquals(0, ledger.state.value.usedSlots)
        assertEquals(1, ledger.state.value.availableSlots(isPremium = false))
    }

    @Test fun stateIsWrittenAndReadBackWithEscapedText() {
        // '|' and newline separate fields and records in the stored history (see the next test).
        // "App %7C" checks that text which looks like an escape comes back unchanged.
        ledger.creditRewardSlot("r|1", sourceLabel = "50% | ads\nline two")
        ledger.consumeSlot("pkg", "App %7C")
        // The reload uses the default clock, so equality holds only if every field, timestamps
        // included, was stored.
        val reloaded = RewardLedgerRepository(store)
        assertEquals(ledger.state.value, reloaded.state.value)
    }

    @Test fun shortRecordsAreSkippedAndCountsClampedOnLoad() {
        // The flag makes the repository read these raw values instead of writing fresh defaults.
        store.putBoolean("ledger_initialized", true)
        store.putInt("total_unlocked_slots", 0)
        store.putInt("used_slots", -3)
        // The first record has only two fields and is skipped. The second, with six fields, is
        // kept.
        store.putString("history_json", "broken|record\nid1|SLOT_USED|-1|Title|Sub|5")
        val state = RewardLedgerRepository(store).state.value
        // A total of 0 is raised to 1 and -3 used is raised to 0.
        assertEquals(1, state.totalUnlockedSlots)
        assertEquals(0, state.usedSlots)
        assertEquals(listOf("id1"), state.history.map { it.id })
    }

    @Test fun resetLetsAnOldRewardIdBeCreditedAgain() {
        ledger.creditRewardSlot("r1")
        // A reset brings the total back to 1 and forgets credited ids.
        ledger.resetLedger()
        assertEquals(1, ledger.state.value.totalUnlockedSlots)
        assertTrue(ledger.creditRewardSlot("r1"))
    }
}

class PreferencesRulesTest {
    /**
     * Unknown stored enum names fall back to DARK and ENGLISH.
     */
    @Test fun unknownStoredNamesFallBackToDefaults() {
        val store = MapStore().apply { putString("theme_mode", "NEON"); putString("app_language", "KLINGON") }
        val settings = PreferencesRepository(store).settings.value
        assertEquals(ThemeMode.DARK, settings.themeMode)
        assertEquals(AppLanguage.ENGLISH, settings.language)
    }

    /**
     * Clearing brings the theme and install notifications back to their defaults (DARK and on) but
     * keeps onboarding completed.
     */
    @Test fun clearingKeepsOnboardingCompleted() {
        val store = MapStore()
        PreferencesRepository(store).apply {
            setOnboardingCompleted(true)
            setThemeMode(ThemeMode.LIGHT)
            setNotifyInstallEvents(false)
            clearPreferences()
        }
        val reloaded = PreferencesRepository(store).settings.value
        assertTrue(reloaded.onboardingCompleted)
        assertEquals(ThemeMode.DARK, reloaded.themeMode)
        assertTrue(reloaded.notifyInstallEvents)
    }
}

class EligibilityRulesTest {
    /**
     * The app's own package is "com.example". The arguments are passed in evaluate's order.
     */
    private fun verdict(
        pkg: String = "com.app", system: Boolean = false, launchable: Boolean = true,
        inWork: Boolean = false, owner: Boolean = false,
    ) = WorkProfileEligibilityEvaluator.evaluate(pkg, "com.example", system, launchable, inWork, owner).eligibility

    /**
     * Each case also meets the conditions of later rules, so only the first matching rule may
     * decide. The own package beats not launchable and in work, not launchable beats in work, and
     * already in work beats a profile-owned system app. A system app becomes a system enablement
     * only when the profile is owned.
     */
    @Test fun rulesApplyInTheirOrder() {
        assertEquals(CloneEligibility.SELF_APP, verdict(pkg = "com.example", launchable = false, inWork = true))
        assertEquals(CloneEligibility.NOT_LAUNCHABLE, verdict(system = true, launchable = false, inWork = true))
        assertEquals(CloneEligibility.ALREADY_IN_WORK_PROFILE, verdict(system = true, inWork = true, owner = true))
        assertEquals(CloneEligibility.ELIGIBLE_SYSTEM_ENABLE, verdict(system = true, owner = true))
        assertEquals(CloneEligibility.ELIGIBLE_PLAY_STORE_INSTALL, verdict(system = true))
        assertEquals(CloneEligibility.ELIGIBLE_PLAY_STORE_INSTALL, verdict())
    }
}
