/*
 * Holds the screen state for cloning installed apps into an Android Work Profile, and turns UI
 * actions into calls on the work-profile, reward-ledger, preferences, ads, billing and
 * notification helpers. Device facts are loaded by refreshEnvironment into the app lists and the
 * profile status. The list screen reads a filtered, sorted view built from those lists plus the
 * search, filter and sort flows. A clone request passes eligibility checks, then either takes a
 * slot and runs the workflow, or parks the app in pendingUnlockApp until a rewarded ad credits a
 * slot. Messages for the user all go through one nullable snackbar flow that the UI clears with
 * consumeSnackbar.
 */
package com.example.viewmodel

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.ads.RewardedAdManager
import com.example.billing.BillingManager
import com.example.data.model.AdFlowState
import com.example.data.model.AppFilter
import com.example.data.model.AppLanguage
import com.example.data.model.AppSettings
import com.example.data.model.CloneOperationState
import com.example.data.model.InstalledAppInfo
import com.example.data.model.PremiumEntitlement
import com.example.data.model.RewardLedgerState
import com.example.data.model.ThemeMode
import com.example.data.model.WorkProfileAvailability
import com.example.data.model.WorkProfileStatus
import com.example.data.repository.EncryptedPrefsKeyValueStore
import com.example.data.repository.PreferencesRepository
import com.example.data.repository.RewardLedgerRepository
import com.example.notifications.NexCloneNotificationManager
import com.example.workprofile.WorkProfileManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NexCloneViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Last profile availability seen by refreshEnvironment. It starts null, so the first refresh
     * only records a value and never sends a change notification.
     */
    private var lastAvailability: WorkProfileAvailability? = null

    private val workProfileManager = WorkProfileManager(application)
    /**
     * The slot ledger and the preferences each use their own encrypted key-value store, so
     * resetting one does not touch the other.
     */
    private val rewardLedgerRepository = RewardLedgerRepository(
        EncryptedPrefsKeyValueStore.create(application, "nexclone_reward_ledger_enc")
    )
    private val preferencesRepository = PreferencesRepository(
        EncryptedPrefsKeyValueStore.create(application, "nexclone_preferences_enc")
    )

    private val rewardedAdManager = RewardedAdManager(application)

    internal val billingManager = BillingManager(application)
    private val notificationManager = NexCloneNotificationManager(application)

    /**
     * These are read-through views of the helpers' own flows; this class only changes them by
     * calling the helpers.
     */
    val ledgerState: StateFlow<RewardLedgerState> = rewardLedgerRepository.state
    val settings: StateFlow<AppSettings> = preferencesRepository.settings
    val premiumEntitlement: StateFlow<PremiumEntitlement> = billingManager.entitlement
    val adFlowState: StateFlow<AdFlowState> = rewardedAdManager.adState

    val isPrivacyOptionsRequired: StateFlow<Boolean> = rewardedAdManager.isPrivacyOptionsRequired
    val consentStatusLabel: StateFlow<String> = rewardedAdManager.consentStatusLabel
    val canRequestAds: StateFlow<Boolean> = rewardedAdManager.canRequestAds

    /**
     * Seeded synchronously at construction so the UI has a status before the first refresh
     * finishes.
     */
    private val _profileStatus = MutableStateFlow(workProfileManager.getProfileStatus())
    val profileStatus: StateFlow<WorkProfileStatus> = _profileStatus.asStateFlow()

    private val _installedApps = MutableStateFlow<List<InstalledAppInfo>>(emptyList())
    val installedApps: StateFlow<List<InstalledAppInfo>> = _installedApps.asStateFlow()

    private val _workProfileApps = MutableStateFlow<List<InstalledAppInfo>>(emptyList())
    val workProfileApps: StateFlow<List<InstalledAppInfo>> = _workProfileApps.asStateFlow()

    private val _isLoadingApps = MutableStateFlow(true)
    val isLoadingApps: StateFlow<Boolean> = _isLoadingApps.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedFilter = MutableStateFlow(AppFilter.ALL)
    val selectedFilter: StateFlow<AppFilter> = _selectedFilter.asStateFlow()

    private val _sortAscending = MutableStateFlow(true)
    val sortAscending: StateFlow<Boolean> = _sortAscending.asStateFlow()

    private val _selectedPackages = MutableStateFlow<Set<String>>(emptySet())
    val selectedPackages: StateFlow<Set<String>> = _selectedPackages.asStateFlow()

    private val _cloneOperationState = MutableStateFlow<CloneOperationState>(CloneOperationState.Idle)
    val cloneOperationState: StateFlow<CloneOperationState> = _cloneOperationState.asStateFlow()

    private val _pendingUnlockApp = MutableStateFlow<InstalledAppInfo?>(null)
    val pendingUnlockApp: StateFlow<InstalledAppInfo?> = _pendingUnlockApp.asStateFlow()

    private val _snackbarMessage = MutableStateFlow<String?>(null)
    val snackbarMessage: StateFlow<String?> = _snackbarMessage.asStateFlow()

    /**
     * Recomputes whenever any of the four source flows changes. WhileSubscribed(5000) keeps it
     * running for five seconds after the last collector leaves, and it starts as an empty list.
     */
    val filteredInstalledApps = combine(
        _installedApps,
        _searchQuery,
        _selectedFilter,
        _sortAscending
    ) { apps: List<InstalledAppInfo>, query: String, filter: AppFilter, ascending: Boolean ->
        val normalizedQuery = query.trim().lowercase()
        val base: List<InstalledAppInfo> = apps
            .filter { app ->
                val matchesQuery = normalizedQuery.isEmpty() ||
                    app.appName.lowercase().contains(normalizedQuery) ||
                    app.packageName.lowercase().contains(normalizedQuery)
                val matchesFilter = when (filter) {
                    AppFilter.ALL -> true
                    AppFilter.USER -> !app.isSystemApp
                    AppFilter.SYSTEM -> app.isSystemApp
                    AppFilter.IN_WORK_PROFILE -> app.isInWorkProfile
                }
                matchesQuery && matchesFilter
            }
        val sorted = if (ascending) {
            // Sorting uses the lowercased name, so "apple" and "Banana" order alphabetically
            // regardless of case.
            base.sortedBy { app: InstalledAppInfo -> app.appName.lowercase() }
        } else {
            base.sortedByDescending { app: InstalledAppInfo -> app.appName.lowercase() }
        }
        sorted
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        // Start Google Play Billing connection
        billingManager.startConnection()

        // Forward billing events to the snackbar
        viewModelScope.launch {
            // Blank or null events are skipped. A shown event is consumed right away so the
            // billing flow is reset and the same text can be emitted again later.
            billingManager.billingEvents.collect { event ->
                if (!event.isNullOrBlank()) {
                    _snackbarMessage.value = event
                    billingManager.consumeBillingEvent()
                }
            }
        }

        // Runs after billing setup so the app lists start loading as soon as the model exists.
        refreshEnvironment()
    }

    fun initializeConsentAndAds(activity: Activity) {
        rewardedAdManager.requestConsentAndInitialize(activity)
    }

    fun showPrivacyOptionsForm(activity: Activity) {
        // Any message from the privacy options form is shown through the shared snackbar.
        rewardedAdManager.showPrivacyOptionsForm(activity) { message: String ->
            _snackbarMessage.value = message
        }
    }

    fun refreshEnvironment() {
        // Each call starts its own coroutine, so overlapping calls can finish in any order and the
        // last one to finish sets the lists.
        viewModelScope.launch {
            _isLoadingApps.value = true
            val status = workProfileManager.getProfileStatus()
            val previous = lastAvailability
            lastAvailability = status.availability
            _profileStatus.value = status
            // Notifies only on a real change between two refreshes. For example, a previous value
            // of null, then a new value, stays silent; the notify setting is passed along for the
            // notification manager to honour.
            if (previous != null && previous != status.availability) {
                notificationManager.notifyProfileAvailabilityChanged(status.summaryTitle, settings.value.notifyProfileChanges)
            }
            val apps = workProfileManager.getInstalledApps(status)
            val workApps = workProfileManager.getWorkProfileApps(status)
            _installedApps.value = apps
            _workProfileApps.value = workApps
            // The loading flag only clears after both lists are published, so the UI never sees
            // loading=false with stale lists.
            _isLoadingApps.value = false
        }
    }

    fun findAppByPackage(packageName: String): InstalledAppInfo? {
        // The personal list is searched first, so when a package is in both lists the personal
        // entry is returned.
        return _installedApps.value.firstOrNull { it.packageName == packageName }
            ?: _workProfileApps.value.firstOrNull { it.packageName == packageName }
    }

    fun updateSearchQuery(query: String) { _searchQuery.value = query }
    fun selectFilter(filter: AppFilter) { _selectedFilter.value = filter }
    fun toggleSortOrder() { _sortAscending.value = !_sortAscending.value }

    fun togglePackageSelection(packageName: String) {
        val current = _selectedPackages.value
        // A new set is built instead of mutating the old one, so the StateFlow sees a different
        // value and emits it.
        _selectedPackages.value = if (current.contains(packageName)) {
            current - packageName
        } else {
            current + packageName
        }
    }

    fun clearPackageSelection() {
        _selectedPackages.value = emptySet()
    }

    fun availableCloneSlots(): Int {
        val premium = premiumEntitlement.value
        // The ledger works out the count from the premium flag and the premium cap.
        return ledgerState.value.availableSlots(premium.isPremium, premium.maxCloneSlots)
    }

    fun requestCloneApp(app: InstalledAppInfo, onNavigateToProgress: () -> Unit, onNavigateToWorkProfileSetup: () -> Unit) {
        val status = _profileStatus.value
        // Checks run in a fixed order, and the first failing check sets the snackbar and stops: no
        // active profile, then already cloned, then not eligible, then no free slot.
        if (!status.hasActiveWorkProfile) {
            _snackbarMessage.value = "Set up an Android Work Profile before installing secondary app instances."
            onNavigateToWorkProfileSetup()
            return
        }
        if (app.isInWorkProfile) {
            _snackbarMessage.value = "${app.appName} is already installed in your Work Profile."
            return
        }
        if (!app.eligibility.isActionable) {
            _snackbarMessage.value = app.eligibilityReason
            return
        }
        val premium = premiumEntitlement.value
        val slots = availableCloneSlots()
        // Only non-premium users are routed to the ad dialog here. A premium user with zero slots
        // goes on to startCloneExecution, where a failed consume also lands in pendingUnlockApp.
        if (slots <= 0 && !premium.isPremium) {
            // The ad state is reset before the dialog opens so an earlier ad result is not shown
            // for the new app.
            rewardedAdManager.resetAdState()
            _pendingUnlockApp.value = app
            return
        }
        startCloneExecution(app, onNavigateToProgress)
    }

    /**
     * The Apps tab's multi-select clone: each selected app goes through requestCloneApp with its
     * checks, then the selection is cleared.
     */
    fun cloneSelectedApps(onNavigateToProgress: () -> Unit, onNavigateToWorkProfileSetup: () -> Unit) {
        // Packages that are no longer in either list are dropped by mapNotNull. Each app that runs
        // out of slots overwrites pendingUnlockApp, so only the last one stays pending.
        _selectedPackages.value.mapNotNull { findAppByPackage(it) }.forEach { app ->
            requestCloneApp(app, onNavigateToProgress, onNavigateToWorkProfileSetup)
        }
        // The selection is cleared whatever happened to each app.
        clearPackageSelection()
    }

    fun dismissUnlockDialog() {
        _pendingUnlockApp.value = null
        // Closing the dialog also resets the ad flow so the next unlock starts clean.
        rewardedAdManager.resetAdState()
    }

    fun watchAdToUnlockSlot(activity: Activity, onNavigateToProgress: () -> Unit) {
        // The pending app is captured before the ad loads, so the clone targets the app that
        // opened the dialog even if the flow changes later.
        val app = _pendingUnlockApp.value ?: return
        viewModelScope.launch {
            rewardedAdManager.loadAndShowRewardedAd(activity) { rewardEventId: String, _: Int ->
                val credited = rewardLedgerRepository.creditRewardSlot(rewardEventId, "Google AdMob Rewarded Ad")
                if (credited) {
                    _pendingUnlockApp.value = null
                    _snackbarMessage.value = "+1 clone slot unlocked."
                    // The slot just credited is then taken by consumeSlot inside
                    // startCloneExecution.
                    startCloneExecution(app, onNavigateToProgress)
                } else {
                    _snackbarMessage.value = "Duplicate reward callback ignored."
                }
            }
        }
    }

    private fun startCloneExecution(app: InstalledAppInfo, onNavigateToProgress: () -> Unit) {
        val premium = premiumEntitlement.value
        // The slot is taken before any work starts. It is given back only if the workflow returns
        // Error.
        val consumed = rewardLedgerRepository.consumeSlot(
            packageName = app.packageName,
            appName = app.appName,
            isPremium = premium.isPremium,
            premiumCap = premium.maxCloneSlots
        )
        if (!consumed) {
            // A refused consume sends the app back to the unlock dialog instead of running.
            _pendingUnlockApp.value = app
            return
        }
        // The step message says a system app will be enabled in place only when this app owns the
        // profile; otherwise it describes a Play handoff.
        _cloneOperationState.value = CloneOperationState.Running(
            appName = app.appName,
            packageName = app.packageName,
            stepMessage = if (_profileStatus.value.isNexCloneProfileOwner && app.isSystemApp) {
                "Requesting DevicePolicyManager.enableSystemApp() inside your Android Work Profile…"
            } else {
                "Preparing Work Profile Google Play handoff for ${app.appName}…"
            }
        )
        // Navigation happens before the workflow starts so the progress screen is already
        // observing the Running state.
        onNavigateToProgress()
        viewModelScope.launch {
            val result = workProfileManager.executeCloneWorkflow(app, _profileStatus.value)
            _cloneOperationState.value = result
            // Completed sends a success notification and reloads the lists so the app shows as in
            // the profile. Error returns the slot and sends a failure notification. Any other
            // result keeps the slot and sends nothing.
            if (result is CloneOperationState.Completed) {
                notificationManager.notifyAppInstallSuccess(app.appName, settings.value.notifyInstallEvents)
                refreshEnvironment()
            } else if (result is CloneOperationState.Error) {
                rewardLedgerRepository.releaseSlot(app.packageName, app.appName)
                notificationManager.notifyAppInstallFailure(app.appName, result.errorMessage, settings.value.notifyInstallEvents)
            }
        }
    }

    fun retryLastClone(onNavigateToProgress: () -> Unit, onNavigateToWorkProfileSetup: () -> Unit) {
        // Only Error and PlayStoreHandoff carry a package to retry; any other state makes this a
        // no-op.
        val target = when (val current = _cloneOperationState.value) {
            is CloneOperationState.Error -> current.packageName
            is CloneOperationState.PlayStoreHandoff -> current.packageName
            else -> return
        }
        val app = findAppByPackage(target) ?: return
        // A retry goes back through requestCloneApp, so every eligibility and slot check runs
        // again.
        requestCloneApp(app, onNavigateToProgress, onNavigateToWorkProfileSetup)
    }

    fun buildWorkProfileProvisioningIntent() = workProfileManager.buildProvisioningIntent()

    fun onWorkProfileProvisioningResult(resultCode: Int) {
        // The refresh is asynchronous, so the snackbar appears before the new profile status is
        // published.
        refreshEnvironment()
        _snackbarMessage.value = if (resultCode == Activity.RESULT_OK) {
            "Android Work Profile provisioning completed."
        } else {
            "Work Profile setup was canceled or blocked by the device. Check diagnostics for details."
        }
        if (resultCode == Activity.RESULT_OK) {
            notificationManager.notifyProfileSetupComplete(settings.value.notifyProfileSetup)
        }
    }

    fun launchWorkProfileApp(packageName: String) {
        val result = workProfileManager.launchWorkProfileApp(packageName, _profileStatus.value)
        // A snackbar is shown only on failure, falling back to a fixed text when the exception has
        // no localized message.
        result.exceptionOrNull()?.let { _snackbarMessage.value = it.localizedMessage ?: "Unable to launch Work Profile app." }
    }

    fun launchPersonalApp(packageName: String) {
        val result = workProfileManager.launchPersonalApp(packageName)
        result.exceptionOrNull()?.let { _snackbarMessage.value = it.localizedMessage ?: "Unable to launch Personal app." }
    }

    fun removeWorkProfileAppOnly(app: InstalledAppInfo) {
        val result = workProfileManager.removeWorkProfileAppOnly(app.packageName, _profileStatus.value)
        // Success here only means the system uninstall prompt was opened, not that the app was
        // removed.
        if (result.isSuccess) {
            _snackbarMessage.value = "System uninstall prompt opened for Work Profile copy of ${app.appName}. Your personal copy is untouched."
        }
        result.exceptionOrNull()?.let {
            _snackbarMessage.value = it.localizedMessage ?: "Could not request removal of Work Profile instance."
        }
    }

    fun openWorkProfileAppInfo(packageName: String) {
        workProfileManager.openWorkProfileAppInfo(packageName, _profileStatus.value).exceptionOrNull()?.let {
            _snackbarMessage.value = it.localizedMessage ?: "Unable to open Work Profile app info."
        }
    }

    fun subscribe(activity: Activity, productId: String) {
        billingManager.launchSubscriptionFlow(activity, productId)
    }

    fun restorePurchases() {
        billingManager.restorePurchases()
    }

    fun completeOnboarding() {
        // Saving goes through the repository, whose settings flow the UI observes.
        preferencesRepository.setOnboardingCompleted(true)
    }

    fun setThemeMode(mode: ThemeMode) = preferencesRepository.setThemeMode(mode)

    fun setLanguage(language: AppLanguage) {
        preferencesRepository.setLanguage(language)
        _snackbarMessage.value = "Language preference saved: ${language.displayName}"
    }

    fun setNotifyProfileSetup(enabled: Boolean) = preferencesRepository.setNotifyProfileSetup(enabled)
    fun setNotifyInstallEvents(enabled: Boolean) = preferencesRepository.setNotifyInstallEvents(enabled)
    fun setNotifyProfileChanges(enabled: Boolean) = preferencesRepository.setNotifyProfileChanges(enabled)

    fun clearLocalPreferences(resetLedgerToo: Boolean) {
        // Preferences are always cleared; the ledger is reset only on request, and the message
        // says which happened.
        preferencesRepository.clearPreferences()
        if (resetLedgerToo) {
            rewardLedgerRepository.resetLedger()
            _snackbarMessage.value = "Local preferences and slot ledger reset to defaults."
        } else {
            _snackbarMessage.value = "Local app preferences cleared."
        }
    }

    fun showMessage(message: String) { _snackbarMessage.value = message }
    /**
     * Clearing to null lets the same text be shown again, because a StateFlow does not emit a
     * value equal to its current one.
     */
    fun consumeSnackbar() { _snackbarMessage.value = null }

    override fun onCleared() {
        super.onCleared()
        // Closes the billing connection opened in init.
        billingManager.endConnection()
    }
}
