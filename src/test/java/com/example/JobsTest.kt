/*
 * End-to-end tests, one class per user task. Each starts MainActivity on a phone prepared by
 * PhoneRule with the options it needs: not onboarded, no work profile, or no Play Store in the
 * work profile. The tests drive the UI by test tags and check the view model's state, the intents
 * the app starts and the notifications it posts through Robolectric shadows. DeviceAdminJobTest
 * uses no compose rule and calls the manifest receiver itself.
 */
package com.example

import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.UserHandle
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.model.AdFlowState
import com.example.data.model.CloneOperationState
import com.example.data.model.RewardEntryType
import com.example.data.model.ThemeMode
import com.example.data.repository.EncryptedPrefsKeyValueStore
import com.example.data.repository.PreferencesRepository
import com.example.viewmodel.NexCloneViewModel
import com.example.workprofile.NexCloneDeviceAdminReceiver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Reads each posted notification's title from the "android.title" extra; a notification without a
 * title gives null.
 */
private fun PhoneRule.notificationTitles(): List<String?> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.title")?.toString() }

private fun AppTest.notificationTitles() = phone.notificationTitles()

/**
 * nextStartedActivity takes the intent off the shadow's queue, so each call returns the next
 * activity started.
 */
private fun AppTest.startedIntent(): Intent = shadowOf(phone.app).nextStartedActivity

class StartJobTest : AppTest(PhoneRule(onboarded = false)) {
    @Test fun firstRunShowsOnboardingAndRemembersItsCompletion() {
        click("onboarding_get_started_button")
        waitForTag("home_dashboard_screen")
        // A fresh repository over the same encrypted preferences file shows that completion was
        // written to storage, not only kept in memory.
        val stored = PreferencesRepository(EncryptedPrefsKeyValueStore.create(phone.app, "nexclone_preferences_enc"))
        assertTrue(stored.settings.value.onboardingCompleted)
    }
}

class HomeJobTest : AppTest() {
    @Test fun dashboardShowsProfileHealthCountsTierClonesAndBanner() {
        home()
        text("Work Profile Active").assertIsDisplayed()
        text("Active Work Profile Detected").assertIsDisplayed()
        // The counts come from the phone PhoneRule sets up: four apps, two of them in the work
        // profile, and one free slot left.
        tag("stat_installed_apps").assertTextEquals("4", "Apps")
        tag("stat_work_apps").assertTextEquals("2", "Cloned")
        tag("stat_available_slots").assertTextEquals("1", "Slots Left")
        text("FREE").assertIsDisplayed()
        assertEquals(listOf("com.example.chat", "com.android.vending"), tagsStartingWith("work_app_launch_"))
        tag("admob_banner_footer").assertIsDisplayed()
    }
}

class AppsJobTest : AppTest() {
    private fun rows() = tagsStartingWith("app_row_")

    @Test fun searchFilterSortSelectAndOpenDetails() {
        home()
        click("bottom_nav_installed_apps")
        waitForTag("app_row_com.example.notes")
        // Default order before any search or filter; each later assertion compares against it.
        assertEquals(listOf("com.android.calculator2", "com.example.chat", "com.android.vending", "com.example.notes"), rows())
        // Leading and trailing spaces and upper case still match, so "  CALC " leaves only the
        // calculator.
        tag("installed_apps_search_field").performTextInput("  CALC ")
        compose.waitForIdle()
        assertEquals(listOf("com.android.calculator2"), rows())
        tag("installed_apps_search_field").performTextReplacement("vending")
        compose.waitForIdle()
        assertEquals(listOf("com.android.vending"), rows())
        click("installed_apps_search_clear")
        // The filters are applied one after another: system apps give calculator and vending,
        // work-profile apps give chat and vending, then user apps are sorted.
        click("filter_chip_system")
        assertEquals(listOf("com.android.calculator2", "com.android.vending"), rows())
        click("filter_chip_in_work_profile")
        assertEquals(listOf("com.example.chat", "com.android.vending"), rows())
        click("filter_chip_user")
        click("installed_apps_sort_button")
        // After the sort button, notes comes before chat, the reverse of their default order.
        assertEquals(listOf("com.example.notes", "com.example.chat"), rows())
        click("app_select_com.example.notes")
        tag("installed_apps_selection_bar").assertIsDisplayed()
        click("selection_clear_button")
        assertTrue(viewModel.selectedPackages.value.isEmpty())
        click("app_row_com.example.notes")
        waitForTag("app_details_screen")
    }
}

class AppDetailsJobTest : AppTest() {
    @Test fun detailsShowFactsEligibilityAndActions() {
        home()
        click("bottom_nav_installed_apps")
        click("app_row_com.example.notes")
        text("2.1", substring = true).assertIsDisplayed()
        text("Eligible").assertIsDisplayed()
        text("Eligible for isolated Work Profile installation", substring = true).assertIsDisplayed()
        // Notes is not in the work profile, so only the personal launch is available.
        tag("app_details_launch_work_button").assertIsNotEnabled()
        tag("app_details_launch_personal_button").assertIsEnabled()
        click("app_details_clone_button")
        waitForTag("clone_progress_screen")
    }
}

class CloneJobTest : AppTest() {
    @Test fun cloneTakesASlotAndHandsOffToThePlayStoreInTheWorkProfile() {
        home()
        click("bottom_nav_installed_apps")
        click("app_clone_com.example.notes")
        waitForTag("clone_progress_state_handoff")
        text("Finish in Google Play").assertIsDisplayed()
        // Cloning takes the only slot: usedSlots becomes 1 and the ledger's first history entry is
        // SLOT_USED.
        val ledger = viewModel.ledgerState.value
        assertEquals(1, ledger.usedSlots)
        assertEquals(RewardEntryType.SLOT_USED, ledger.history.first().type)
        // Retry goes through every check again: no slot is left, so the unlock dialog opens.
        click("clone_progress_retry_button")
        waitForTag("unlock_clone_dialog")
    }
}

class UnlockJobTest : AppTest() {
    @Test fun watchingTheAdCreditsOneSlotAndTheCloneGoesOn() {
        home()
        click("bottom_nav_installed_apps")
        // Two apps are selected while only one slot is available.
        click("app_select_com.example.notes")
        click("app_select_com.android.calculator2")
        click("selection_clone_button")
        // The first selected app takes the free slot; the second has none left.
        waitForTag("unlock_clone_dialog")
        // Starting the batch clears the selection even though it stopped at the unlock dialog.
        assertTrue(viewModel.selectedPackages.value.isEmpty())
        click("unlock_dialog_watch_ad_button")
        // The ad reward is credited asynchronously, so the test waits for the credit entry before
        // reading the ad state.
        compose.waitUntil(10_000) { viewModel.ledgerState.value.history.any { it.type == RewardEntryType.REWARDED_AD_CREDIT } }
        val reward = viewModel.adFlowState.value as AdFlowState.RewardEarned
        val ledger = viewModel.ledgerState.value
        // One initial slot plus one credited slot gives 2. The reward id is recorded as processed
        // so the same reward is counted only once.
        assertEquals(2, ledger.totalUnlockedSlots)
        assertTrue(reward.rewardId in ledger.processedRewardIds)
        waitForTag("clone_progress_screen")
        compose.waitUntil(10_000) { viewModel.cloneOperationState.value is CloneOperationState.PlayStoreHandoff }
        // The paused clone then continues and uses the credited slot, bringing usedSlots to 2.
        assertEquals(2, viewModel.ledgerState.value.usedSlots)
    }
}

class SetupJobTest : AppTest(PhoneRule(workProfile = false)) {
    @Test fun provisioningIsStartedWithTheAdminReceiverAndItsResultReported() {
        home()
        text("Work Profile Inactive").assertIsDisplayed()
        click("dashboard_setup_profile_cta")
        waitForTag("work_profile_setup_screen")
        text("Ready for Setup").assertIsDisplayed()
        click("start_work_profile_setup_button")
        // The request is taken from the activity shadow's queue of activities started for a
        // result; its action and device admin extra are checked before a result is sent back.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.action)
        assertEquals(
            ComponentName(phone.app, NexCloneDeviceAdminReceiver::class.java),
            request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, ComponentName::class.java),
        )
        // Sends RESULT_OK back to the activity as the system would after provisioning.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitForText("Android Work Profile provisioning completed.")
        assertEquals(listOf("Work Profile Ready"), notificationTitles())
    }
}

class MyClonesJobTest : AppTest() {
    @Test fun clonesListedAndOnlyTheWorkCopyIsRemoved() {
        home()
        click("bottom_nav_my_clones")
        assertEquals(listOf("com.example.chat", "com.android.vending"), tagsStartingWith("my_clone_card_"))
        click("my_clone_overflow_com.example.chat")
        text("Remove Work Copy Only").performClick()
        compose.waitForIdle()
        val uninstall = startedIntent()
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.chat", uninstall.dataString)
        // EXTRA_USER set to the work profile handle limits the delete prompt to the work copy; the
        // personal app is untouched.
        assertEquals(PhoneRule.WORK, uninstall.getParcelableExtra(Intent.EXTRA_USER, UserHandle::class.java))
        waitForText("System uninstall prompt opened for Work Profile copy of Chat.")
    }
}

class CloneDetailsJobTest : AppTest() {
    @Test fun removalAsksForConfirmationFirst() {
        home()
        click("bottom_nav_my_clones")
        click("my_clone_card_com.example.chat")
        waitForTag("clone_details_screen")
        tag("clone_details_launch_work_button").assertIsEnabled()
        tag("clone_details_launch_personal_button").assertIsEnabled()
        click("clone_details_remove_work_only_button")
        // peekNextStartedActivity leaves the queue unchanged, so the later startedIntent still
        // sees the intent started after confirming.
        assertEquals(null, shadowOf(phone.app).peekNextStartedActivity())
        text("Confirm Uninstall").performClick()
        compose.waitForIdle()
        assertEquals("package:com.example.chat", startedIntent().dataString)
    }
}

class LedgerJobTest : AppTest() {
    @Test fun ledgerShowsCountsAndHistory() {
        home()
        click("stat_available_slots")
        waitForTag("reward_history_screen")
        // A fresh phone has exactly one ledger entry, the initial free slot.
        text("Chronological Ledger (1)").assertIsDisplayed()
        text("Initial Free Clone Slot").assertIsDisplayed()
        text("How Clone Slots Work").assertIsDisplayed()
    }
}

class PremiumJobTest : AppTest() {
    @Test fun plansShownAndBillingOutcomeReported() {
        home()
        click("quick_action_premium")
        waitForTag("premium_screen")
        // Billing is unavailable on the simulated phone, yet the plans are still listed and
        // subscribing only reports the error.
        waitForText("Google Play Billing unavailable")
        tag("premium_plan_nexclone_premium_yearly").assertIsDisplayed()
        click("premium_subscribe_nexclone_premium_monthly")
        waitForText("Google Play Store billing service is unavailable on this device.")
        assertFalse(viewModel.premiumEntitlement.value.isPremium)
    }
}

class SettingsJobTest : AppTest() {
    private fun backgroundPixel(): Int {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The decor view is drawn into a bitmap, and the pixel at x = 4, halfway down, is taken as
        // the screen background.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return bitmap.getPixel(4, view.height / 2)
    }

    @Test fun themeAppliesAtOnceAndTheOtherSettingsAreKept() {
        home()
        click("bottom_nav_settings")
        // The expected pixel changes right after the theme click, with no restart.
        assertEquals(0xFF070D19.toInt(), backgroundPixel())
        click("settings_theme_light")
        assertEquals(0xFFF4F7FB.toInt(), backgroundPixel())
        click("settings_notify_install_events_switch")
        assertFalse(viewModel.settings.value.notifyInstallEvents)
        click("settings_language_de")
        snackbar("Language preference saved: Deutsch")
        // The consent label passed to the settings screen on this phone.
        text("Not required").assertIsDisplayed()
        click("settings_review_consent_button")
        snackbar("Privacy options are not required in your region.")
        click("settings_clear_preferences_button")
        click("settings_reset_ledger_checkbox")
        click("settings_clear_confirm_button")
        // The clear dialog is confirmed with the ledger checkbox ticked, so both preferences and
        // ledger are reset.
        waitForText("Local preferences and slot ledger reset to defaults.")
        assertEquals(ThemeMode.DARK, viewModel.settings.value.themeMode)
        // The reset returns the theme to DARK but keeps onboarding marked complete, so onboarding
        // does not run again.
        assertTrue(viewModel.settings.value.onboardingCompleted)
        click("settings_link_privacy_about")
        waitForTag("privacy_about_screen")
    }
}

class PrivacyJobTest : AppTest() {
    @Test fun privacyCardsAndLicencesDialog() {
        home()
        click("bottom_nav_settings")
        click("settings_link_privacy_about")
        text("Android Sandboxing & Honest Architecture").assertIsDisplayed()
        click("open_source_licenses_button")
        text("Open Source Notices").assertIsDisplayed()
        text("Close").performClick()
        compose.waitForIdle()
        // The dialog counts as closed when no node in the merged tree has its title text.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Open Source Notices")).fetchSemanticsNodes().isEmpty())
    }
}

class CloneFailureJobTest : AppTest(PhoneRule(playStoreInWork = false)) {
    /**
     * With no Play Store in the work profile, every clone attempt fails.
     */
    @Test fun failureReleasesTheSlotAndNotifiesOnlyWhenSwitchedOn() {
        home()
        click("bottom_nav_settings")
        // The install-events switch is turned off first, so the first failure must post no
        // notification.
        click("settings_notify_install_events_switch")
        click("bottom_nav_installed_apps")
        click("app_clone_com.example.notes")
        waitForTag("clone_progress_state_error")
        text("Work Profile Play Store Not Found").assertIsDisplayed()
        // A failed clone gives its slot back: usedSlots returns to 0 and a SLOT_RELEASED entry
        // comes first in the history.
        assertEquals(0, viewModel.ledgerState.value.usedSlots)
        assertEquals(RewardEntryType.SLOT_RELEASED, viewModel.ledgerState.value.history.first().type)
        assertTrue(notificationTitles().isEmpty())

        // The switch is turned back on through the view model, so the retry's failure must post
        // exactly one notification.
        viewModel.setNotifyInstallEvents(true)
        click("clone_progress_retry_button")
        compose.waitUntil(10_000) { notificationTitles().isNotEmpty() }
        assertEquals(listOf("Could Not Prepare Notes"), notificationTitles())
        assertEquals(0, viewModel.ledgerState.value.usedSlots)
    }
}

class PersistenceJobTest : AppTest() {
    @Test fun settingsAndLedgerSurviveARestartEncrypted() {
        home()
        click("bottom_nav_settings")
        click("settings_theme_light")
        click("settings_notify_profile_changes_switch")
        click("bottom_nav_installed_apps")
        click("app_clone_com.example.notes")
        compose.waitUntil(10_000) { viewModel.cloneOperationState.value is CloneOperationState.PlayStoreHandoff }

        // A second view model on the same application reads only what was written to storage,
        // standing in for a restart.
        val restarted = NexCloneViewModel(phone.app)
        assertEquals(ThemeMode.LIGHT, restarted.settings.value.themeMode)
        assertFalse(restarted.settings.value.notifyProfileChanges)
        assertEquals(1, restarted.ledgerState.value.usedSlots)
        assertEquals("Slot Allocated: Notes", restarted.ledgerState.value.history.first().title)

        val prefsDir = File(phone.app.dataDir, "shared_prefs")
        // joinToString puts the raw XML of both files into one string, and each readable key or
        // value must be absent from it.
        val onDisk = listOf("nexclone_preferences_enc.xml", "nexclone_reward_ledger_enc.xml").joinToString { File(prefsDir, it).readText() }
        listOf("theme_mode", "LIGHT", "used_slots", "Slot Allocated", "initial_free_slot").forEach {
            assertFalse("$it is stored in plain text", onDisk.contains(it))
        }
    }
}

class NavigationJobTest : AppTest() {
    /**
     * The bottom bar is shown only on top-level tabs; Premium hides it, and back returns to the
     * dashboard. No rail appears at phone width.
     */
    @Test fun bottomBarSwitchesTabsAndBackReturns() {
        home()
        click("bottom_nav_my_clones")
        waitForTag("my_clones_screen")
        click("bottom_nav_settings")
        waitForTag("settings_screen")
        click("bottom_nav_home")
        click("quick_action_premium")
        waitForTag("premium_screen")
        assertTrue(tagsStartingWith("bottom_nav_").isEmpty())
        click("top_bar_back_button")
        waitForTag("home_dashboard_screen")
        assertTrue(tagsStartingWith("rail_nav_").isEmpty())
    }

    /**
     * A 700dp-wide window switches navigation from the bottom bar to the rail.
     */
    @Config(qualifiers = "w700dp-h500dp")
    @Test fun wideScreensUseTheRail() {
        home()
        assertTrue(tagsStartingWith("bottom_nav_").isEmpty())
        click("rail_nav_settings")
        waitForTag("settings_screen")
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceAdminJobTest {
    @Test fun provisioningCompleteAndAdminEnabledNotify() {
        // No rule chain runs here, so PhoneRule.before() is called directly to set up the phone.
        val phone = PhoneRule().apply { before() }
        // Robolectric resolves manifest receivers but does not deliver to them: do what the system does.
        fun deliver(action: String) {
            val intent = Intent(action).setPackage(phone.app.packageName)
            // single() fails unless exactly one receiver in the package handles the action. The
            // receiver must also require BIND_DEVICE_ADMIN.
            val receiver = phone.app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo
            assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission)
            (Class.forName(receiver.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(phone.app, intent)
        }
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
        deliver(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
        // Both notifications must be posted; comparing as sets ignores their order.
        assertEquals(setOf("Work Profile Status Updated", "Work Profile Ready"), phone.notificationTitles().toSet())
        val admin = ComponentName(phone.app, NexCloneDeviceAdminReceiver::class.java)
        // Reads the receiver's "android.app.device_admin" meta-data from the manifest; the
        // assertion needs the receiver's meta-data bundle to be present.
        assertNotNull(phone.app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA).metaData?.getInt("android.app.device_admin"))
    }
}
