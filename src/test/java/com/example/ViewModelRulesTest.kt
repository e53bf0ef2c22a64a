/*
 * Tests the order of checks in NexCloneViewModel.requestCloneApp and retryLastClone on a
 * Robolectric phone. Two counters record which callback each request takes, progress or setup.
 */
package com.example

import com.example.data.model.CloneEligibility
import com.example.data.model.CloneOperationState
import com.example.viewmodel.NexCloneViewModel
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewModelRulesTest {
    /**
     * JUnit makes a new test instance for each test, so both counters start at 0.
     */
    private var progress = 0
    private var setup = 0

    /**
     * Waits until the first app load ends, so findAppByPackage sees every app of the phone.
     */
    private fun viewModel(phone: PhoneRule) = NexCloneViewModel(phone.apply { before() }.app).also { vm ->
        awaitOnMainLooper { while (vm.isLoadingApps.value) delay(5) }
    }

    /**
     * The change lambda forces fields on the found app without altering the phone.
     */
    private fun NexCloneViewModel.request(pkg: String, change: (com.example.data.model.InstalledAppInfo) -> com.example.data.model.InstalledAppInfo = { it }) =
        requestCloneApp(change(findAppByPackage(pkg)!!), { progress++ }, { setup++ })

    /**
     * Chat in the work profile is refused before its forced eligibility is checked. Only the third
     * request takes a slot, and the calculator then finds none free and waits as pendingUnlockApp.
     */
    @Test fun requestCloneChecksProfileThenCopyThenEligibilityThenSlots() {
        val vm = viewModel(PhoneRule())
        vm.request("com.example.chat") { it.copy(eligibility = CloneEligibility.NOT_LAUNCHABLE) }
        assertEquals("Chat is already installed in your Work Profile.", vm.snackbarMessage.value)
        vm.request("com.example.notes") { it.copy(eligibility = CloneEligibility.NOT_LAUNCHABLE, eligibilityReason = "No launcher") }
        assertEquals("No launcher", vm.snackbarMessage.value)
        assertEquals(0 to 0, progress to vm.ledgerState.value.usedSlots)

        vm.request("com.example.notes")
        assertEquals(1 to 1, progress to vm.ledgerState.value.usedSlots)
        vm.request("com.android.calculator2")
        assertEquals("com.android.calculator2", vm.pendingUnlockApp.value?.packageName)
        assertEquals(1 to 1, progress to vm.ledgerState.value.usedSlots)
        assertEquals(0, setup)
    }

    @Test fun withoutAWorkProfileEveryRequestGoesToSetup() {
        val vm = viewModel(PhoneRule(workProfile = false))
        // Without a work profile, setup is chosen even though the app claims to be in one.
        vm.request("com.example.notes") { it.copy(isInWorkProfile = true) }
        assertEquals(1 to 0, setup to progress)
        assertEquals("Set up an Android Work Profile before installing secondary app instances.", vm.snackbarMessage.value)
        assertNull(vm.pendingUnlockApp.value)
    }

    @Test fun retryOnlyAfterErrorOrHandoff() {
        val vm = viewModel(PhoneRule(playStoreInWork = false))
        // With no earlier failed or handed-off clone, retry does nothing.
        vm.retryLastClone({ progress++ }, { setup++ })
        assertEquals(0 to 0, progress to vm.ledgerState.value.history.size - 1)

        vm.request("com.example.notes")
        // Waits for the asynchronous clone to leave Running.
        awaitOnMainLooper { while (vm.cloneOperationState.value is CloneOperationState.Running) delay(5) }
        assertEquals("Work Profile Play Store Not Found", (vm.cloneOperationState.value as CloneOperationState.Error).errorTitle)
        vm.retryLastClone({ progress++ }, { setup++ })
        assertEquals(2, progress)
    }
}
