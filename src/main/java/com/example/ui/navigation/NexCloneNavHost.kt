/*
 * Builds the app's single-activity navigation shell: it collects every state flow it needs from
 * NexCloneViewModel, hosts all screen routes in one NavHost, and forwards screen callbacks to view
 * model actions or route changes. The current back-stack route decides the chrome. The four
 * top-level routes get a bottom bar on narrow screens or a side rail on wide ones, and non-premium
 * users get a banner footer on every route except splash and onboarding. Snackbar messages,
 * resume-time refreshes, work profile provisioning results and the clone unlock dialog are all
 * wired here too. Actions that need a real Activity show a message instead when none can be found.
 */
package com.example.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ui.components.AdMobBannerFooter
import com.example.ui.screens.AppDetailsScreen
import com.example.ui.screens.CloneDetailsScreen
import com.example.ui.screens.CloneProgressScreen
import com.example.ui.screens.HomeDashboardScreen
import com.example.ui.screens.InstalledAppsScreen
import com.example.ui.screens.MyClonesScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.PremiumScreen
import com.example.ui.screens.PrivacyAboutScreen
import com.example.ui.screens.RewardHistoryScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.UnlockCloneDialog
import com.example.ui.screens.WorkProfileSetupScreen
import com.example.viewmodel.NexCloneViewModel

/**
 * The four top-level destinations, shared by the bottom bar and the navigation rail. Each route
 * string must match the set checked by showPrimaryNav and a composable route in the NavHost, or
 * its item would never show as selected or would fail to navigate.
 */
private val primaryNavItems = listOf(
    PrimaryNavItem("home", "Home", Icons.Filled.Home, Icons.Outlined.Home),
    PrimaryNavItem("installed_apps", "Apps", Icons.Filled.Apps, Icons.Outlined.Apps),
    PrimaryNavItem("my_clones", "My Clones", Icons.Filled.Work, Icons.Outlined.WorkOutline),
    PrimaryNavItem("settings", "Settings", Icons.Filled.Settings, Icons.Outlined.Settings)
)

/**
 * Root composable. It must be given the view model that owns all app state, because every screen
 * reads from it and every action calls back into it.
 */
@Composable
fun NexCloneAppHost(viewModel: NexCloneViewModel) {
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Keyed on the context, so the lookup runs again only if the context changes. It can be null,
    // and the ad, billing and consent actions below check for that and show a message instead.
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Each flow is collected with lifecycle awareness, so collection pauses while the host is
    // below STARTED. Any new emission recomposes this host and pushes the value down to whichever
    // screen is showing.
    val profileStatus by viewModel.profileStatus.collectAsStateWithLifecycle()
    val installedApps by viewModel.installedApps.collectAsStateWithLifecycle()
    val filteredInstalledApps by viewModel.filteredInstalledApps.collectAsStateWithLifecycle()
    val workProfileApps by viewModel.workProfileApps.collectAsStateWithLifecycle()
    val isLoadingApps by viewModel.isLoadingApps.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val selectedFilter by viewModel.selectedFilter.collectAsStateWithLifecycle()
    val sortAscending by viewModel.sortAscending.collectAsStateWithLifecycle()
    val selectedPackages by viewModel.selectedPackages.collectAsStateWithLifecycle()
    val ledgerState by viewModel.ledgerState.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val entitlement by viewModel.premiumEntitlement.collectAsStateWithLifecycle()
    val cloneOperationState by viewModel.cloneOperationState.collectAsStateWithLifecycle()
    val pendingUnlockApp by viewModel.pendingUnlockApp.collectAsStateWithLifecycle()
    val adFlowState by viewModel.adFlowState.collectAsStateWithLifecycle()
    val consentStatusLabel by viewModel.consentStatusLabel.collectAsStateWithLifecycle()
    val canRequestAds by viewModel.canRequestAds.collectAsStateWithLifecycle()
    val snackbarMessage by viewModel.snackbarMessage.collectAsStateWithLifecycle()

    // Registered once per composition so the result survives recreation. Only the result code is
    // passed to the view model, which decides whether provisioning succeeded.
    val workProfileProvisionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.onWorkProfileProvisioningResult(result.resultCode)
    }

    // Refreshes profile and app state every time the host resumes, for example on return from the
    // system provisioning flow or Android Settings. The observer is removed in onDispose, so a new
    // lifecycle owner never leaves a second observer attached that would refresh twice.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshEnvironment()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Restarts whenever the message value changes. showSnackbar suspends until the snackbar is
    // dismissed, and only then is the message consumed. A null or blank message shows nothing and
    // is not consumed. If a new message arrives while one is showing, the effect is cancelled and
    // restarts with the new text.
    LaunchedEffect(snackbarMessage) {
        snackbarMessage?.takeIf { it.isNotBlank() }?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.consumeSnackbar()
        }
    }

    // For routes with arguments, the destination route is the pattern, such as
    // "app_details/{packageName}", not the filled-in path. It is null until the graph has a
    // current entry.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Primary navigation appears only on the four top-level routes. Detail, setup and progress
    // screens hide it, so the only way out of them is their own back action.
    val showPrimaryNav = currentRoute in setOf(
        "home",
        "installed_apps",
        "my_clones",
        "settings"
    )

    // Used for every switch between top-level tabs. It pops back to the graph's start destination
    // while saving the popped state, and it restores any state saved earlier for the target.
    // launchSingleTop stops a repeated tap from stacking a second copy of the same tab.
    fun navigateToTopLevel(route: String) {
        navController.navigate(route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // BoxWithConstraints supplies maxWidth, which picks between the rail layout and the bottom-bar
    // layout on every recomposition, including after rotation.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Wide screens show a navigation rail instead of the bottom bar.
        val wideLayout = maxWidth >= 600.dp
        // Example: on a 411dp-wide phone showing "home", wideLayout is false and showBottomBar is
        // true. At 840dp the same route shows the rail instead.
        val showBottomBar = showPrimaryNav && !wideLayout
        // A null route means no destination is composed yet. Splash and onboarding stay ad-free,
        // and premium users or users whose consent disallows ads never see the banner.
        val showBannerFooter = !entitlement.isPremium && canRequestAds && currentRoute != null &&
            currentRoute != "splash" && currentRoute != "onboarding"

        Scaffold(
            bottomBar = {
                if (showBannerFooter || showBottomBar) {
                    // When both are shown, the banner stacks above the navigation bar inside the
                    // Scaffold's bottom slot.
                    Column {
                        if (showBannerFooter) {
                            // The banner adds navigation bar padding only when it is the lowest
                            // element. NavigationBar applies those insets itself when it sits
                            // below the banner, so padding both would leave a double gap.
                            AdMobBannerFooter(
                                modifier = if (!showBottomBar) Modifier.navigationBarsPadding() else Modifier
                            )
                        }
                        if (showBottomBar) {
                            NavigationBar(
                                containerColor = MaterialTheme.colorScheme.surface,
                                tonalElevation = 0.dp
                            ) {
                                // The selected state compares the current route to the item's
                                // route, so on a detail screen no item is marked selected. The
                                // test tag is built from the route, for example "bottom_nav_home".
                                primaryNavItems.forEach { item ->
                                    val selected = currentRoute == item.route
                                    NavigationBarItem(
                                        selected = selected,
                                        onClick = { navigateToTopLevel(item.route) },
                                        icon = {
                                            Icon(
                                                imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
                                                contentDescription = item.label
                                            )
                                        },
                                        label = { Text(item.label) },
                                        modifier = Modifier.testTag("bottom_nav_${item.route}")
                                    )
                                }
                            }
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            contentWindowInsets = WindowInsets.safeDrawing
        ) { innerPadding ->
            Row(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // Uses the same top-level check as the bottom bar, but only in the wide layout, so
                // the rail and the bar never both appear.
                if (showPrimaryNav && wideLayout) {
                    NavigationRail(containerColor = MaterialTheme.colorScheme.surface) {
                        primaryNavItems.forEach { item ->
                            val selected = currentRoute == item.route
                            NavigationRailItem(
                                selected = selected,
                                onClick = { navigateToTopLevel(item.route) },
                                icon = {
                                    Icon(
                                        imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
                                        contentDescription = item.label
                                    )
                                },
                                label = { Text(item.label) },
                                modifier = Modifier.testTag("rail_nav_${item.route}")
                            )
                        }
                    }
                }
                // weight(1f) gives the NavHost all width left over after the rail, or the full row
                // when there is no rail.
                Box(modifier = Modifier.weight(1f)) {
                    // Every launch starts at splash, which then replaces itself with home or
                    // onboarding.
                    NavHost(navController = navController, startDestination = "splash") {
                        composable("splash") {
                            // The splash screen reports through the lambda argument whether to go
                            // straight home. Popping splash inclusively means back from the next
                            // screen leaves the app instead of returning to splash.
                            SplashScreen(
                                onboardingCompleted = settings.onboardingCompleted,
                                onContinue = {
                                    val destination = if (it) "home" else "onboarding"
                                    navController.navigate(destination) {
                                        popUpTo("splash") { inclusive = true }
                                    }
                                }
                            )
                        }
                        // Marks onboarding complete in the view model before navigating, and
                        // removes onboarding from the back stack so it cannot be reached with
                        // back.
                        composable("onboarding") {
                            OnboardingScreen(
                                onCompleted = {
                                    viewModel.completeOnboarding()
                                    navController.navigate("home") {
                                        popUpTo("onboarding") { inclusive = true }
                                    }
                                }
                            )
                        }
                        // Tab links go through navigateToTopLevel to keep tab state consistent.
                        // Setup, premium and history are pushed on top of home so back returns
                        // here.
                        composable("home") {
                            HomeDashboardScreen(
                                profileStatus = profileStatus,
                                installedAppsCount = installedApps.size,
                                workProfileApps = workProfileApps,
                                ledgerState = ledgerState,
                                entitlement = entitlement,
                                onRefresh = viewModel::refreshEnvironment,
                                onNavigateToInstalledApps = { navigateToTopLevel("installed_apps") },
                                onNavigateToMyClones = { navigateToTopLevel("my_clones") },
                                onNavigateToWorkProfileSetup = { navController.navigate("work_profile_setup") },
                                onNavigateToPremium = { navController.navigate("premium") },
                                onNavigateToRewardHistory = { navController.navigate("reward_history") },
                                onNavigateToSettings = { navigateToTopLevel("settings") },
                                onOpenCloneDetails = { packageName -> navController.navigate(NexCloneRoutes.cloneDetails(packageName)) },
                                onLaunchWorkApp = { packageName -> viewModel.launchWorkProfileApp(packageName) }
                            )
                        }
                        // availableCloneSlots() is called during composition, so the value is read
                        // again on each recomposition rather than observed as a flow.
                        composable("installed_apps") {
                            InstalledAppsScreen(
                                installedApps = filteredInstalledApps,
                                isLoading = isLoadingApps,
                                searchQuery = searchQuery,
                                filter = selectedFilter,
                                sortAscending = sortAscending,
                                selectedPackages = selectedPackages,
                                availableCloneSlots = viewModel.availableCloneSlots(),
                                onSearchQueryChange = viewModel::updateSearchQuery,
                                onFilterChange = viewModel::selectFilter,
                                onSortToggle = viewModel::toggleSortOrder,
                                onToggleSelection = viewModel::togglePackageSelection,
                                onClearSelection = viewModel::clearPackageSelection,
                                onMultiSelectClone = {
                                    viewModel.cloneSelectedApps(
                                        { navController.navigate("clone_progress") },
                                        { navController.navigate("work_profile_setup") }
                                    )
                                },
                                onOpenAppDetails = { packageName -> navController.navigate(NexCloneRoutes.appDetails(packageName)) },
                                onCloneSingleApp = { app ->
                                    viewModel.requestCloneApp(
                                        app = app,
                                        onNavigateToProgress = { navController.navigate("clone_progress") },
                                        onNavigateToWorkProfileSetup = { navController.navigate("work_profile_setup") }
                                    )
                                },
                                onLaunchWorkProfileApp = { packageName -> viewModel.launchWorkProfileApp(packageName) }
                            )
                        }
                        // The package name is part of the path. It is decoded with Uri.decode
                        // before lookup, so callers must build the path through NexCloneRoutes.
                        composable(
                            route = "app_details/{packageName}",
                            arguments = listOf(navArgument("packageName") { type = NavType.StringType })
                        ) { entry ->
                            val packageName = Uri.decode(entry.arguments?.getString("packageName").orEmpty())
                            // The lookup runs on each recomposition of this entry, so the screen
                            // reflects the latest app list held by the view model.
                            val app = viewModel.findAppByPackage(packageName)
                            AppDetailsScreen(
                                app = app,
                                profileStatus = profileStatus,
                                availableCloneSlots = viewModel.availableCloneSlots(),
                                onBack = { navController.popBackStack() },
                                onCloneApp = { appToClone ->
                                    viewModel.requestCloneApp(
                                        app = appToClone,
                                        onNavigateToProgress = { navController.navigate("clone_progress") },
                                        onNavigateToWorkProfileSetup = { navController.navigate("work_profile_setup") }
                                    )
                                },
                                onLaunchWorkProfileApp = viewModel::launchWorkProfileApp,
                                onLaunchPersonalApp = viewModel::launchPersonalApp
                            )
                        }
                        // Provisioning is started through the launcher registered above, so its
                        // result comes back through onWorkProfileProvisioningResult.
                        composable("work_profile_setup") {
                            WorkProfileSetupScreen(
                                profileStatus = profileStatus,
                                onNavigateBack = { navController.popBackStack() },
                                onStartProvisioning = {
                                    runCatching {
                                        // Building or launching the intent may throw, for example
                                        // when no activity handles it. runCatching turns that into
                                        // a user-visible message instead of a crash.
                                        workProfileProvisionLauncher.launch(viewModel.buildWorkProfileProvisioningIntent())
                                    }.onFailure {
                                        // Falls back to the word "Unsupported" when the exception
                                        // has no localized message.
                                        viewModel.showMessage("Android system provisioning screen could not be launched: ${it.localizedMessage ?: "Unsupported"}")
                                    }
                                },
                                onRefreshStatus = viewModel::refreshEnvironment,
                                onOpenInstalledApps = { navigateToTopLevel("installed_apps") }
                            )
                        }
                        // Shows whatever state the current clone operation holds. Finishing
                        // refreshes the environment first, so My Clones opens with the new copies
                        // listed.
                        composable("clone_progress") {
                            CloneProgressScreen(
                                state = cloneOperationState,
                                onBack = { navController.popBackStack() },
                                onFinish = {
                                    viewModel.refreshEnvironment()
                                    navigateToTopLevel("my_clones")
                                },
                                onLaunchCloneApp = viewModel::launchWorkProfileApp,
                                onRetry = { viewModel.retryLastClone({}, { navController.navigate("work_profile_setup") }) }
                            )
                        }
                        // Removing only the work copy goes straight to the view model, and the
                        // list updates through the workProfileApps flow.
                        composable("my_clones") {
                            MyClonesScreen(
                                workProfileApps = workProfileApps,
                                profileStatus = profileStatus,
                                onRefresh = viewModel::refreshEnvironment,
                                onOpenCloneDetails = { packageName -> navController.navigate(NexCloneRoutes.cloneDetails(packageName)) },
                                onLaunchWorkApp = viewModel::launchWorkProfileApp,
                                onRemoveWorkCopyOnly = viewModel::removeWorkProfileAppOnly,
                                onNavigateToInstalledApps = { navigateToTopLevel("installed_apps") },
                                onNavigateToWorkProfileSetup = { navController.navigate("work_profile_setup") }
                            )
                        }
                        // Same argument handling as app_details: the path segment is decoded and
                        // then resolved through findAppByPackage.
                        composable(
                            route = "clone_details/{packageName}",
                            arguments = listOf(navArgument("packageName") { type = NavType.StringType })
                        ) { entry ->
                            val packageName = Uri.decode(entry.arguments?.getString("packageName").orEmpty())
                            val app = viewModel.findAppByPackage(packageName)
                            CloneDetailsScreen(
                                app = app,
                                onNavigateBack = { navController.popBackStack() },
                                onLaunchWorkApp = viewModel::launchWorkProfileApp,
                                onLaunchPersonalApp = viewModel::launchPersonalApp,
                                onOpenWorkAppInfo = viewModel::openWorkProfileAppInfo,
                                onRemoveWorkCopyOnly = viewModel::removeWorkProfileAppOnly
                            )
                        }
                        // A subscription purchase needs an Activity to host the checkout, so a
                        // missing Activity becomes a message instead of a call.
                        composable("premium") {
                            PremiumScreen(
                                entitlement = entitlement,
                                onBack = { navController.popBackStack() },
                                onSubscribe = { productId -> activity?.let { viewModel.subscribe(it, productId) } ?: viewModel.showMessage("Activity context unavailable for Play Billing checkout.") },
                                onRestorePurchases = viewModel::restorePurchases
                            )
                        }
                        // Read-only screen that shows the ledger and entitlement state collected
                        // above.
                        composable("reward_history") {
                            RewardHistoryScreen(
                                ledgerState = ledgerState,
                                entitlement = entitlement,
                                onNavigateBack = { navController.popBackStack() }
                            )
                        }
                        // Every setting change is a direct view model call, and the new values
                        // flow back through settings. Reviewing consent needs an Activity, like
                        // subscribing does.
                        composable("settings") {
                            SettingsScreen(
                                settingsState = settings,
                                entitlement = entitlement,
                                profileStatus = profileStatus,
                                consentStatusLabel = consentStatusLabel,
                                onSelectTheme = viewModel::setThemeMode,
                                onSelectLanguage = viewModel::setLanguage,
                                onToggleNotifyProfileSetup = viewModel::setNotifyProfileSetup,
                                onToggleNotifyInstallEvents = viewModel::setNotifyInstallEvents,
                                onToggleNotifyProfileChanges = viewModel::setNotifyProfileChanges,
                                onClearLocalPreferences = viewModel::clearLocalPreferences,
                                onReviewConsent = { activity?.let { viewModel.showPrivacyOptionsForm(it) } ?: viewModel.showMessage("Unable to display privacy form without an active window.") },
                                onOpenPremium = { navController.navigate("premium") },
                                onOpenRewardHistory = { navController.navigate("reward_history") },
                                onOpenWorkProfileSetup = { navController.navigate("work_profile_setup") },
                                onOpenPrivacyAbout = { navController.navigate("privacy_about") },
                                onRequestNotificationPermissionResolved = { granted ->
                                    viewModel.showMessage(
                                        if (granted) "Notification permission granted." else "Notification permission denied. You can enable it later in Android Settings."
                                    )
                                }
                            )
                        }
                        // Static screen whose only action is going back.
                        composable("privacy_about") {
                            PrivacyAboutScreen(onNavigateBack = { navController.popBackStack() })
                        }
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold, so the dialog overlays whatever route is current. It stays open
    // for as long as pendingUnlockApp is not null, and dismissing clears it in the view model.
    pendingUnlockApp?.let { app ->
        UnlockCloneDialog(
            targetApp = app,
            adFlowState = adFlowState,
            onWatchAd = {
                activity?.let {
                    // Showing a rewarded ad needs an Activity. The trailing lambda is given to the
                    // view model and navigates to the progress screen.
                    viewModel.watchAdToUnlockSlot(it) {
                        // Goes to the progress screen, where the clone operation's state is
                        // displayed.
                        navController.navigate("clone_progress")
                    }
                } ?: viewModel.showMessage("Unable to show rewarded ad without an active Activity.")
            },
            onDismiss = viewModel::dismissUnlockDialog,
            onUpgradePremium = {
                viewModel.dismissUnlockDialog()
                navController.navigate("premium")
            }
        )
    }
}

/**
 * Compose often provides a wrapper around the activity rather than the activity itself. Each
 * ContextWrapper is unwrapped through baseContext until an Activity is found. A context that is
 * neither an Activity nor a wrapper ends the chain with null. Because of tailrec, a deep chain is
 * walked as a loop.
 */
private tailrec fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
