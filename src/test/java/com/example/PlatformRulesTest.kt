/*
 * Tests WorkProfileManager, NexCloneNotificationManager and BillingManager against a Robolectric
 * phone built by PhoneRule, whose before() is called by hand instead of being run as a JUnit rule.
 * Work that suspends goes through awaitOnMainLooper, which keeps the main looper running while the
 * work finishes. Some tests change the phone partway through, by setting the static provisioning
 * flag, Robolectric shadows or PhoneRule.addApp, and then check how the next call reacts.
 */
package com.example

import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.pm.PackageManager
import android.os.Looper
import com.example.billing.BillingManager
import com.example.data.model.CloneEligibility
import com.example.data.model.CloneOperationState
import com.example.data.model.InstalledAppInfo
import com.example.data.model.WorkProfileAvailability
import com.example.data.model.WorkProfileStatus
import com.example.notifications.NexCloneNotificationManager
import com.example.workprofile.NexCloneDeviceAdminReceiver
import com.example.workprofile.WorkProfileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Runs suspend work off the main thread while the main looper keeps going (the work may hop to Main). */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> awaitOnMainLooper(block: suspend () -> T): T {
    // The block runs on an IO thread. The test thread owns Robolectric's main looper, so anything
    // the block posts to Dispatchers.Main runs only when this loop idles that looper.
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    // Each pass runs all queued main-thread work, then waits 5 ms before checking the result
    // again.
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // If the block threw, getCompleted throws the same exception here, so the test fails with the
    // block's error.
    return result.getCompleted()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo measures its label's glyphs
class WorkProfileManagerTest {
    /**
     * Each call makes a fresh PhoneRule. This also resets the static
     * ShadowProvisioningDevicePolicyManager.provisioningAllowed flag from the previous test.
     */
    private fun phone(workProfile: Boolean = true, provisioningAllowed: Boolean = true) =
        PhoneRule(workProfile = workProfile, provisioningAllowed = provisioningAllowed).apply { before() }

    /**
     * The first two fields both take the package name. Eligibility is fixed to Play Store install,
     * so only the system and work-profile flags differ between calls.
     */
    private fun app(pkg: String, system: Boolean = false, inWork: Boolean = false) = InstalledAppInfo(
        pkg, pkg, "1", system, inWork, true, true, CloneEligibility.ELIGIBLE_PLAY_STORE_INSTALL, "",
    )

    /**
     * Each step changes one condition and reads the status again. Conditions set earlier stay set,
     * so the expected list shows which check wins. For example, the feature turned off wins over
     * the device owner, and an added work profile gives an active status even while the device
     * owner is set and the feature is off.
     */
    @Test fun availabilityBranchesApplyInTheirOrder() {
        val phone = phone(workProfile = false, provisioningAllowed = false)
        val manager = WorkProfileManager(phone.app)
        val dpm = shadowOf(phone.app.getSystemService(DevicePolicyManager::class.java))
        val admin = NexCloneDeviceAdminReceiver.getComponentName(phone.app)
        val seen = mutableListOf(manager.getProfileStatus().availability)
        // The shadow reads this companion flag on every call, so the next status sees the change
        // without a new manager.
        ShadowProvisioningDevicePolicyManager.provisioningAllowed = true
        seen += manager.getProfileStatus().availability
        dpm.setDeviceOwner(admin)
        seen += manager.getProfileStatus().availability
        shadowOf(phone.app.packageManager).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, false)
        seen += manager.getProfileStatus().availability
        shadowOf(phone.app.getSystemService(android.os.UserManager::class.java)).addUserProfile(PhoneRule.WORK)
        seen += manager.getProfileStatus().availability
        // The profile owner is set on the same DevicePolicyManager shadow, and the final status
        // expects NexClone as the manager.
        dpm.setProfileOwner(admin)
        val owned = manager.getProfileStatus()
        seen += owned.availability
        assertEquals(
            listOf(
                WorkProfileAvailability.UNAVAILABLE_PROVISIONING_BLOCKED,
                WorkProfileAvailability.NOT_CONFIGURED_PROVISIONING_ALLOWED,
                WorkProfileAvailability.UNAVAILABLE_DEVICE_OWNER_PRESENT,
                WorkProfileAvailability.UNAVAILABLE_NO_MANAGED_USERS_FEATURE,
                WorkProfileAvailability.ACTIVE_EXTERNAL_WORK_PROFILE,
                WorkProfileAvailability.ACTIVE_MANAGED_BY_NEXCLONE,
            ),
            seen,
        )
        // The handle is user 10, which is what PhoneRule.WORK builds.
        assertEquals(PhoneRule.WORK, owned.workUserHandle)
        assertTrue(owned.hasActiveWorkProfile)
    }

    @Test fun appsOfBothProfilesAreMergedByPackage() {
        val phone = phone()
        val apps = awaitOnMainLooper { WorkProfileManager(phone.app).getInstalledApps() }
        // Each app appears once, in alphabetical order of name. Chat is in both profiles, and the
        // Play Store, which is only in the work profile, is still listed.
        assertEquals(listOf("Calculator", "Chat", "Google Play Store", "Notes"), apps.map { it.appName })
        val chat = apps.first { it.packageName == "com.example.chat" }
        assertTrue(chat.isInPersonalProfile && chat.isInWorkProfile)
        assertEquals(CloneEligibility.ALREADY_IN_WORK_PROFILE, chat.eligibility)
        // Only the personal Chat was installed with a PackageInfo, so version 5.0 comes from that
        // install.
        assertEquals("5.0", chat.versionName)
    }

    @Test fun cloneWorkflowBranches() {
        val phone = phone()
        val manager = WorkProfileManager(phone.app)
        val external = manager.getProfileStatus()
        // These copies only claim a state. The DevicePolicyManager does not yet know NexClone as
        // profile owner, and none has no work user handle.
        val owned = external.copy(availability = WorkProfileAvailability.ACTIVE_MANAGED_BY_NEXCLONE, isNexCloneProfileOwner = true)
        val none = external.copy(availability = WorkProfileAvailability.NOT_CONFIGURED_PROVISIONING_ALLOWED, workUserHandle = null)
        // An Error gives its title. Any other state gives its class name, such as
        // "PlayStoreHandoff" or "Completed".
        fun title(state: CloneOperationState): String? = (state as? CloneOperationState.Error)?.errorTitle ?: state::class.simpleName

        assertEquals("Work Profile Not Configured", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.example.notes"), none) }))
        assertEquals("Already Installed in Work Profile", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.example.chat", inWork = true), external) }))
        assertEquals("PlayStoreHandoff", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.example.notes"), external) }))
        // Even a system app goes to the Play Store handoff when NexClone does not own the profile.
        assertEquals("PlayStoreHandoff", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.android.calculator2", system = true), external) }))
        // Profile owner by status only: Android refuses the enablement.
        assertEquals("Profile Owner Permission Required", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.android.calculator2", system = true), owned) }))

        val dpm = phone.app.getSystemService(DevicePolicyManager::class.java)
        // NexClone is now the real profile owner, so enabling the system app is allowed.
        shadowOf(dpm).setProfileOwner(NexCloneDeviceAdminReceiver.getComponentName(phone.app))
        // The shadow records the enablement, but the calculator is not yet listed for WORK in
        // LauncherApps, so the result is reported as unverified.
        assertEquals("System App Enablement Unverified", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.android.calculator2", system = true), owned) }))
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.android.calculator2"))
        // Once the calculator is listed for WORK, the same request completes.
        phone.addApp(PhoneRule.WORK, "com.android.calculator2", "Calculator", system = true)
        assertEquals("Completed", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.android.calculator2", system = true), owned) }))

        // User 11 has no apps registered in LauncherApps, so no Play Store can be found for it.
        val bare = external.copy(workUserHandle = android.os.UserHandle.of(11))
        assertEquals("Work Profile Play Store Not Found", title(awaitOnMainLooper { manager.executeCloneWorkflow(app("com.example.notes"), bare) }))
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * The four notify calls each take their own on/off switch. They post only when both the switch
     * and the POST_NOTIFICATIONS permission allow it.
     */
    @Test fun eachNotificationObeysItsSwitchAndThePermission() {
        val phone = PhoneRule().apply { before() }
        val manager = NexCloneNotificationManager(phone.app)
        val notificationManager = phone.app.getSystemService(NotificationManager::class.java)!!
        val posted = shadowOf(notificationManager)
        val notifies = listOf<(Boolean) -> Unit>(
            { manager.notifyProfileSetupComplete(it) },
            { manager.notifyAppInstallSuccess("Chat", it) },
            { manager.notifyAppInstallFailure("Chat", "Play Store missing", it) },
            { manager.notifyProfileAvailabilityChanged("Active Work Profile Detected", it) },
        )
        notifies.forEach { it(false) }
        assertEquals(0, posted.allNotifications.size)
        notifies.forEach { it(true) }
        assertEquals(4, posted.allNotifications.size)
        // The PendingIntent of the first notification opens MainActivity when tapped.
        val tap = shadowOf(posted.allNotifications.first().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        // Clearing first means the next count covers only the posts made after the permission is
        // denied.
        notificationManager.cancelAll()
        shadowOf(phone.app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        notifies.forEach { it(true) }
        assertEquals(0, posted.allNotifications.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    /**
     * Under Robolectric the billing connection does not come up. The test expects an unpaid
     * entitlement, a status message starting "Google Play Billing unavailable", and placeholder
     * monthly and yearly plans that are not available in the store.
     */
    @Test fun withoutPlayStoreTheUserStaysUnpaidWithPlaceholderPlans() {
        val phone = PhoneRule().apply { before() }
        val billing = BillingManager(phone.app)
        billing.startConnection()
        // Idling the looper lets the connection result that was posted to the main thread reach
        // the entitlement.
        shadowOf(Looper.getMainLooper()).idle()
        val entitlement = billing.entitlement.value
        assertFalse(entitlement.isPremium)
        assertFalse(entitlement.billingConnected)
        assertTrue(entitlement.billingStatusMessage, entitlement.billingStatusMessage.startsWith("Google Play Billing unavailable"))
        assertEquals(listOf(BillingManager.PRODUCT_MONTHLY, BillingManager.PRODUCT_YEARLY), entitlement.plans.map { it.productId })
        assertFalse(entitlement.plans.any { it.isAvailableInStore })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        billing.launchSubscriptionFlow(activity, BillingManager.PRODUCT_YEARLY)
        // Without a connection, the purchase flow reports through billingEvents instead of
        // throwing.
        assertEquals("Google Play Store billing service is unavailable on this device.", billing.billingEvents.value)
    }
}
