/*
 * Detects the device's managed-profile situation and acts on it through LauncherApps,
 * DevicePolicyManager and PackageManager. getProfileStatus builds a WorkProfileStatus snapshot,
 * and most other public methods take that snapshot as a default parameter, so each call queries
 * the system again unless the caller passes an earlier one. The listing methods read launchable
 * activities for each user handle, merge or filter them by package, and attach an eligibility
 * result and an icon to each package. executeCloneWorkflow either enables a system app through the
 * admin API or opens Google Play inside the work profile. The launch, uninstall and app-info
 * helpers first resolve the target user, and where they launch or open details they also find an
 * activity in it. Most failing system calls are caught and turned into empty lists, false flags,
 * Error states or Result.failure values.
 */
package com.example.workprofile

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.example.data.model.CloneOperationState
import com.example.data.model.InstalledAppInfo
import com.example.data.model.WorkProfileAvailability
import com.example.data.model.WorkProfileStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every field is a val read at construction, so the class holds no changing state and every result
 * comes from fresh system queries.
 */
class WorkProfileManager(private val context: Context) {

    private val packageManager: PackageManager = context.packageManager
    /**
     * The safe cast gives null when the service is missing. Every use of devicePolicyManager
     * checks for null, either treating it as false or returning an Error.
     */
    private val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    /**
     * When this is null, the listing methods return empty lists and the launch and app-info
     * methods return failures.
     */
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as? LauncherApps

    companion object {
        /**
         * Package name looked up inside the work user to find a launchable Play Store activity for
         * the handoff path.
         */
        const val PLAY_STORE_PACKAGE = "com.android.vending"
    }

    /**
     * Picks one of six availability cases in a fixed priority and fills in matching flags and
     * texts. Example: a personal user plus one other profile, with this app as profile owner,
     * gives ACTIVE_MANAGED_BY_NEXCLONE with detectedProfileCount 2.
     */
    fun getProfileStatus(): WorkProfileStatus {
        val personalUser = android.os.Process.myUserHandle()
        val hasManagedFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS)
        // If the profile query throws, it counts as no profiles, which pushes the result into one
        // of the non-active branches.
        val allProfiles = try {
            launcherApps?.profiles ?: emptyList()
        } catch (t: Throwable) {
            emptyList()
        }

        // The first profile that is not the calling user's handle is taken as the work profile. If
        // several exist, only the first is used, but the count includes all of them.
        val workProfile = allProfiles.firstOrNull { it != personalUser }
        
        // Each DevicePolicyManager query is guarded: a null manager or any thrown error counts as
        // false.
        val isNexCloneProfileOwner = try {
            devicePolicyManager?.isProfileOwnerApp(context.packageName) == true
        } catch (t: Throwable) {
            false
        }

        val isDeviceOwner = try {
            devicePolicyManager?.isDeviceOwnerApp(context.packageName) == true
        } catch (t: Throwable) {
            false
        }

        val provisioningAllowed = try {
            devicePolicyManager?.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE) == true
        } catch (t: Throwable) {
            false
        }

        // The manufacturer string is only placed into the guidance texts and never affects which
        // branch is chosen.
        val displayBrand = android.os.Build.MANUFACTURER ?: ""

        // Branch order decides the outcome. A detected profile wins even when the managed-users
        // feature is missing, and the device-owner check is only reached when there is no profile
        // and the feature is present. Example: no profile, feature missing and device owner true
        // gives UNAVAILABLE_NO_MANAGED_USERS_FEATURE.
        return when {
            // Active, owned work profile found
            workProfile != null && isNexCloneProfileOwner -> {
                WorkProfileStatus(
                    availability = WorkProfileAvailability.ACTIVE_MANAGED_BY_NEXCLONE,
                    isManagedUsersSupported = hasManagedFeature,
                    isProvisioningAllowed = provisioningAllowed,
                    isNexCloneProfileOwner = true,
                    isDeviceOwnerPresent = isDeviceOwner,
                    detectedProfileCount = allProfiles.size,
                    workUserHandle = workProfile,
                    personalUserHandle = personalUser,
                    summaryTitle = "Active (Managed by NexClone)",
                    diagnosticMessage = "An isolated Android Work Profile is active and managed by NexClone as Profile Owner.",
                    oemGuidance = "System apps can be enabled directly via DevicePolicyManager. Third-party apps are installed cleanly via Work Profile Google Play."
                )
            }
            // Some other work profile is active
            workProfile != null -> {
                WorkProfileStatus(
                    availability = WorkProfileAvailability.ACTIVE_EXTERNAL_WORK_PROFILE,
                    isManagedUsersSupported = hasManagedFeature,
                    isProvisioningAllowed = provisioningAllowed,
                    isNexCloneProfileOwner = false,
                    isDeviceOwnerPresent = isDeviceOwner,
                    detectedProfileCount = allProfiles.size,
                    workUserHandle = workProfile,
                    personalUserHandle = personalUser,
                    summaryTitle = "Active Work Profile Detected",
                    diagnosticMessage = "An Android Work Profile (${allProfiles.size} total profiles) is active on this device and managed by another Profile Owner (such as your organization or OEM dual-app profile).",
                    oemGuidance = "NexClone can discover, launch, and hand off Play Store installations to your active Work Profile without replacing the existing Profile Owner."
                )
            }
            // Unsupported feature
            !hasManagedFeature -> {
                // The provisioning flag is forced to false here even if the system call reported
                // true.
                WorkProfileStatus(
                    availability = WorkProfileAvailability.UNAVAILABLE_NO_MANAGED_USERS_FEATURE,
                    isManagedUsersSupported = false,
                    isProvisioningAllowed = false,
                    isNexCloneProfileOwner = false,
                    isDeviceOwnerPresent = isDeviceOwner,
                    detectedProfileCount = allProfiles.size,
                    workUserHandle = null,
                    personalUserHandle = personalUser,
                    summaryTitle = "Unsupported by Device OEM",
                    diagnosticMessage = "This device does not declare android.software.managed_users (FEATURE_MANAGED_USERS), which Android requires to create a Work Profile.",
                    oemGuidance = "Some Android Go builds or customized OEM firmware ($displayBrand) omit Managed Profile support. You can still inspect installed apps and diagnostics."
                )
            }
            // Device Owner active
            isDeviceOwner -> {
                // workUserHandle is null because this branch is only reached when no non-personal
                // profile was found.
                WorkProfileStatus(
                    availability = WorkProfileAvailability.UNAVAILABLE_DEVICE_OWNER_PRESENT,
                    isManagedUsersSupported = hasManagedFeature,
                    isProvisioningAllowed = provisioningAllowed,
                    isNexCloneProfileOwner = false,
                    isDeviceOwnerPresent = true,
                    detectedProfileCount = allProfiles.size,
                    workUserHandle = null,
                    personalUserHandle = personalUser,
                    summaryTitle = "Device Owner Policy Active",
                    diagnosticMessage = "A Device Owner policy is active on this device, which restricts creating an independent Work Profile.",
                    oemGuidance = "Android prevents provisioning an additional Managed Profile while a Device Owner controls the device."
                )
            }
            // Provisioning Allowed but no profile configured
            provisioningAllowed -> {
                // Reached only with the feature present and no device owner, so the literal true
                // and false flags match the computed values.
                WorkProfileStatus(
                    availability = WorkProfileAvailability.NOT_CONFIGURED_PROVISIONING_ALLOWED,
                    isManagedUsersSupported = true,
                    isProvisioningAllowed = true,
                    isNexCloneProfileOwner = false,
                    isDeviceOwnerPresent = false,
                    detectedProfileCount = allProfiles.size,
                    workUserHandle = null,
                    personalUserHandle = personalUser,
                    summaryTitle = "Ready for Setup",
                    diagnosticMessage = "Your device supports Android Managed Profiles and allows provisioning a dedicated NexClone Work Profile.",
                    oemGuidance = "Tap Start Android Work Profile Setup to review Android's system consent prompt and create an isolated workspace."
                )
            }
            // Provisioning blocked by the system
            else -> {
                // Reached when the feature is present, no device owner is detected, and
                // provisioning is not allowed or its query failed.
                WorkProfileStatus(
                    availability = WorkProfileAvailability.UNAVAILABLE_PROVISIONING_BLOCKED,
                    isManagedUsersSupported = true,
                    isProvisioningAllowed = false,
                    isNexCloneProfileOwner = false,
                    isDeviceOwnerPresent = false,
                    detectedProfileCount = allProfiles.size,
                    workUserHandle = null,
                    personalUserHandle = personalUser,
                    summaryTitle = "Provisioning Restricted",
                    diagnosticMessage = "DevicePolicyManager reports that Managed Profile provisioning is currently blocked by the system.",
                    oemGuidance = "On $displayBrand devices, an existing hidden dual-app space (e.g. Dual Messenger / Dual Apps / Parallel Apps), a corporate MDM Device Owner, or multi-user limits often occupy Android's single managed profile slot."
                )
            }
        }
    }

    /**
     * Constructs an Intent to launch Android's built-in
     * Managed Profile Setup provisioning wizard (ACTION_PROVISION_MANAGED_PROFILE)
     * with NexClone's device admin receiver as the admin component.
     */
    fun buildProvisioningIntent(): Intent {
        // The admin component comes from the receiver helper and is the one named in the
        // provisioning request.
        val adminReceiver = NexCloneDeviceAdminReceiver.getComponentName(context)
        // The intent is only built here; starting it and handling its result are left to the
        // caller.
        val provisionIntent = Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE).apply {
            putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, adminReceiver)
        }
        return provisionIntent
    }

    /**
     * Lists launchable apps from the personal profile and the Work Profile via LauncherApps,
     * merged by package name, and calculates eligibility for each.
     */
    suspend fun getInstalledApps(status: WorkProfileStatus = getProfileStatus()): List<InstalledAppInfo> = withContext(Dispatchers.IO) {
        // Without LauncherApps there is no way to list activities in either user, so the result is
        // empty.
        val apps = launcherApps ?: return@withContext emptyList()

        // Falls back to the calling user's handle when the status carries no personal handle.
        val personalUser = status.personalUserHandle ?: android.os.Process.myUserHandle()
        val workUser = status.workUserHandle

        val personalActivities = try {
            // A null package name asks for every launchable activity of that user; a failure
            // yields no personal entries.
            apps.getActivityList(null, personalUser)
        } catch (t: Throwable) {
            emptyList()
        }

        // Without a work handle only personal apps are listed, and each one is marked as not in
        // the work profile.
        val workActivities = if (workUser != null) {
            try {
                apps.getActivityList(null, workUser)
            } catch (t: Throwable) {
                emptyList()
            }
        } else {
            emptyList()
        }

        // Deduplicate packages in each profile, keeping the first activity per package
        val personalMap = personalActivities.distinctBy { it.componentName.packageName }.associateBy { it.componentName.packageName }
        val workMap = workActivities.distinctBy { it.componentName.packageName }.associateBy { it.componentName.packageName }

        // Union of both key sets with duplicates removed. Example: personal {a, b} and work {b, c}
        // give [a, b, c], with b marked as present in both.
        val allPkgs = (personalMap.keys + workMap.keys).distinct()

        allPkgs.map { pkg ->
            val personalInfo = personalMap[pkg]
            val workInfo = workMap[pkg]
            // The personal entry is preferred. Every package came from one of the two maps, so
            // when the personal entry is absent the work entry exists.
            val activityInfo = personalInfo ?: workInfo!!

            val appInfo = activityInfo.applicationInfo
            // The system flag is read from whichever entry was chosen, so for shared packages it
            // reflects the personal copy.
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val isInWork = workInfo != null
            val isInPersonal = personalInfo != null

            val versionName = try {
                // The lookup goes through the calling context's package manager, so a package
                // present only in the work profile may not be found and then shows as Unknown.
                packageManager.getPackageInfo(pkg, 0).versionName ?: "Unknown"
            } catch (t: Throwable) {
                "Unknown"
            }

            // hasLauncherActivity is passed as true because every package here came from a
            // launchable-activity list.
            val evaluation = WorkProfileEligibilityEvaluator.evaluate(
                packageName = pkg,
                selfPackageName = context.packageName,
                isSystemApp = isSystem,
                hasLauncherActivity = true,
                isAlreadyInWorkProfile = isInWork,
                isNexCloneProfileOwner = status.isNexCloneProfileOwner
            )

            InstalledAppInfo(
                packageName = pkg,
                appName = activityInfo.label?.toString()?.takeIf { it.isNotBlank() } ?: pkg,
                versionName = versionName,
                isSystemApp = isSystem,
                isInWorkProfile = isInWork,
                isInPersonalProfile = isInPersonal,
                hasLauncherActivity = true,
                eligibility = evaluation.eligibility,
                eligibilityReason = evaluation.explanation,
                icon = extractIconBitmap(activityInfo, isWorkProfileContext = false),
                personalComponentClass = personalInfo?.componentName?.className,
                workComponentClass = workInfo?.componentName?.className
            )
        }.sortedBy { it.appName.lowercase() }
    }

    /**
     * Extracts the applications installed specifically within the Android Work Profile.
     */
    suspend fun getWorkProfileApps(status: WorkProfileStatus = getProfileStatus()): List<InstalledAppInfo> = withContext(Dispatchers.IO) {
        // Returns an empty list when LauncherApps is missing or the status has no work handle.
        val apps = launcherApps ?: return@withContext emptyList()
        val workUser = status.workUserHandle ?: return@withContext emptyList()
        val personalUser = status.personalUserHandle ?: android.os.Process.myUserHandle()

        val personalActivities = try {
            // The personal map is only used to test presence and read a class name. For repeated
            // packages associateBy keeps the last activity, and a failed query leaves the map
            // empty.
            apps.getActivityList(null, personalUser).associateBy { it.componentName.packageName }
        } catch (t: Throwable) {
            emptyMap()
        }

        val workActivities = try {
            apps.getActivityList(null, workUser)
        } catch (t: Throwable) {
            emptyList()
        }

        // Keeps one entry per package, using the first activity listed for it in the work user.
        val uniqueWorkActivities = workActivities.distinctBy { it.componentName.packageName }

        uniqueWorkActivities.map { info ->
            val pkg = info.componentName.packageName
            val appInfo = info.applicationInfo
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val isInPersonal = personalActivities.containsKey(pkg)

            val versionName = try {
                // The fallback text differs from the merged list because these entries are known
                // to be work instances.
                packageManager.getPackageInfo(pkg, 0).versionName ?: "Work Instance"
            } catch (t: Throwable) {
                "Work Instance"
            }

            // isAlreadyInWorkProfile is always true here because every entry was read from the
            // work user's list.
            val evaluation = WorkProfileEligibilityEvaluator.evaluate(
                packageName = pkg,
                selfPackageName = context.packageName,
                isSystemApp = isSystem,
                hasLauncherActivity = true,
                isAlreadyInWorkProfile = true,
                isNexCloneProfileOwner = status.isNexCloneProfileOwner
            )

            InstalledAppInfo(
                packageName = pkg,
                appName = info.label?.toString()?.takeIf { it.isNotBlank() } ?: pkg,
                versionName = versionName,
                isSystemApp = isSystem,
                isInWorkProfile = true,
                isInPersonalProfile = isInPersonal,
                hasLauncherActivity = true,
                eligibility = evaluation.eligibility,
                eligibilityReason = evaluation.explanation,
                icon = extractIconBitmap(info, isWorkProfileContext = true),
                personalComponentClass = personalActivities[pkg]?.componentName?.className,
                workComponentClass = info.componentName.className
            )
        }.sortedBy { it.appName.lowercase() }
    }

    /**
     * Main workflow coordinator for creating/handling app setup in the Work Profile.
     *
     * 1. If the target app is a System App:
     *    - If NexClone is Profile Owner, enable via DevicePolicyManager.enableSystemApp(...)
     *    - Verify enablement.
     * 2. If it's a Third-Party App:
     *    - Use LauncherApps to verify the Work Profile's Google Play Store (com.android.vending) exists.
     *    - Launch Play Store inside the Work Profile to respect Android's requirement for third-party installing consent.
     */
    suspend fun executeCloneWorkflow(
        app: InstalledAppInfo,
        status: WorkProfileStatus = getProfileStatus()
    ): CloneOperationState = withContext(Dispatchers.IO) {
        // Checks run in order: no active profile, then already installed, then the system-app or
        // Play Store branch. Each guard returns an Error state before any system call is made.
        val workUser = status.workUserHandle
        // Both the status flag and a non-null work handle are required, because the handle is used
        // for every later query and launch.
        if (!status.hasActiveWorkProfile || workUser == null) {
            return@withContext CloneOperationState.Error(
                appName = app.appName,
                packageName = app.packageName,
                errorTitle = "Work Profile Not Configured",
                errorMessage = "An active Android Work Profile is required before creating a secondary app instance. Complete Work Profile setup first."
            )
        }

        // An app already present in the work profile stops here, so neither enablement nor the
        // Play Store path runs for it.
        if (app.isInWorkProfile) {
            return@withContext CloneOperationState.Error(
                appName = app.appName,
                packageName = app.packageName,
                errorTitle = "Already Installed in Work Profile",
                errorMessage = "${app.appName} already has an active instance inside your Android Work Profile."
            )
        }

        val isNexCloneProfileOwner = status.isNexCloneProfileOwner

        // The admin path is taken only when this app is profile owner and the target is a system
        // app. A system app without ownership goes to the Play Store path.
        return@withContext if (isNexCloneProfileOwner && app.isSystemApp) {
            // Privileged System App Enablement
            val dpm = devicePolicyManager ?: return@withContext CloneOperationState.Error(
                appName = app.appName,
                packageName = app.packageName,
                errorTitle = "DevicePolicyManager Unavailable",
                errorMessage = "Android DevicePolicyManager service could not be accessed on this device."
            )

            try {
                val adminReceiver = NexCloneDeviceAdminReceiver.getComponentName(context)
                // The call itself gives no result that is checked, so success is judged by the
                // lookup that follows.
                dpm.enableSystemApp(adminReceiver, app.packageName)

                // Verify enablement succeeded
                val activities = launcherApps?.getActivityList(app.packageName, workUser) ?: emptyList()
                if (activities.isNotEmpty()) {
                    CloneOperationState.Completed(
                        appName = app.appName,
                        packageName = app.packageName,
                        detailMessage = "${app.appName} was enabled inside your Android Work Profile via DevicePolicyManager."
                    )
                } else {
                    CloneOperationState.Error(
                        appName = app.appName,
                        packageName = app.packageName,
                        errorTitle = "System App Enablement Unverified",
                        errorMessage = "Android accepted the enablement request, but ${app.appName} did not expose a launchable activity inside the Work Profile."
                    )
                }
            } catch (e: SecurityException) {
                CloneOperationState.Error(
                    appName = app.appName,
                    packageName = app.packageName,
                    errorTitle = "Profile Owner Permission Required",
                    errorMessage = e.localizedMessage ?: "Android rejected system app enablement due to Profile Owner permission restrictions."
                )
            } catch (e: Exception) {
                CloneOperationState.Error(
                    appName = app.appName,
                    packageName = app.packageName,
                    errorTitle = "Enablement Failed",
                    errorMessage = e.localizedMessage ?: "Unexpected Android OS error while enabling ${app.appName}."
                )
            }
        } else {
            // Third-party App -> Bridge to Work Profile Play Store
            val apps = launcherApps ?: return@withContext CloneOperationState.Error(
                appName = app.appName,
                packageName = app.packageName,
                errorTitle = "LauncherApps Service Unavailable",
                errorMessage = "Unable to query the Work Profile launcher to open Google Play."
            )

            // Takes the first Play Store launcher activity in the work user. A failed query is
            // treated the same as a missing Play Store.
            val workPlayStore = try {
                apps.getActivityList(PLAY_STORE_PACKAGE, workUser).firstOrNull()
            } catch (t: Throwable) {
                null
            }

            if (workPlayStore != null) {
                try {
                    // The launch runs on the main dispatcher and returns to the IO context
                    // afterwards. Exceptions thrown inside propagate out of withContext into the
                    // catch below.
                    withContext(Dispatchers.Main) {
                        apps.startMainActivity(workPlayStore.componentName, workUser, null, null)
                    }
                    // This state means Play was opened, not that the app was installed; the
                    // installed state only shows after the caller lists apps again.
                    CloneOperationState.PlayStoreHandoff(
                        appName = app.appName,
                        packageName = app.packageName,
                        detailMessage = "Android sandboxing requires your explicit consent inside the Work Profile to install third-party apps. Google Play Store has been opened inside your Work Profile — search for and install \"${app.appName}\" (${app.packageName}), then return to NexClone and tap Refresh."
                    )
                } catch (e: Exception) {
                    CloneOperationState.Error(
                        appName = app.appName,
                        packageName = app.packageName,
                        errorTitle = "Could Not Launch Work Play Store",
                        errorMessage = e.localizedMessage ?: "Android prevented opening Google Play inside the Work Profile."
                    )
                }
            } else {
                // Reached when no launchable Play Store activity exists in the work user or the
                // lookup threw.
                CloneOperationState.Error(
                    appName = app.appName,
                    packageName = app.packageName,
                    errorTitle = "Work Profile Play Store Not Found",
                    errorMessage = "Google Play Store ($PLAY_STORE_PACKAGE) is not currently enabled in this Work Profile. Enable Google Play in your Work Profile settings to install third-party apps legitimately."
                )
            }
        }
    }

    /**
     * Not suspending, so it runs on the caller's thread, and the default status argument triggers
     * a full getProfileStatus query.
     */
    fun launchWorkProfileApp(packageName: String, status: WorkProfileStatus = getProfileStatus()): Result<Unit> {
        val apps = launcherApps ?: return Result.failure(IllegalStateException("LauncherApps unavailable."))
        val workUser = status.workUserHandle ?: return Result.failure(IllegalStateException("No active Work Profile found on this device."))
        
        val activity = try {
            // A failed lookup and a missing activity both end in the same not-installed failure.
            apps.getActivityList(packageName, workUser).firstOrNull()
        } catch (t: Throwable) {
            null
        }

        return if (activity != null) {
            try {
                // Errors from the launch itself are returned as the failure value instead of being
                // thrown.
                apps.startMainActivity(activity.componentName, workUser, null, null)
                Result.success(Unit)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        } else {
            Result.failure(IllegalStateException("This app is not currently installed in your Work Profile."))
        }
    }

    /**
     * Always targets the calling user's handle and takes no status, so it works even without any
     * work profile.
     */
    fun launchPersonalApp(packageName: String): Result<Unit> {
        val apps = launcherApps ?: return Result.failure(IllegalStateException("LauncherApps unavailable."))
        val personalUser = android.os.Process.myUserHandle()
        
        val activity = try {
            apps.getActivityList(packageName, personalUser).firstOrNull()
        } catch (t: Throwable) {
            null
        }

        return if (activity != null) {
            try {
                apps.startMainActivity(activity.componentName, personalUser, null, null)
                Result.success(Unit)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        } else {
            Result.failure(IllegalStateException("This app is not installed in your Personal Profile."))
        }
    }

    /**
     * Opens the system uninstall prompt for the selected app, targeted at the
     * Android Work Profile user only. Fails if there is no Work Profile or if the
     * target user matches the personal profile user.
     */
    fun removeWorkProfileAppOnly(packageName: String, status: WorkProfileStatus = getProfileStatus()): Result<Unit> {
        // Without a work handle the method fails before building any intent.
        val workUser = status.workUserHandle ?: return Result.failure(
            IllegalStateException("No active Work Profile detected. Personal apps are never touched.")
        )
        
        val personalUserHandle = status.personalUserHandle ?: android.os.Process.myUserHandle()
        
        // Refuse to target the personal profile user
        if (workUser == personalUserHandle) {
            return Result.failure(SecurityException("Safety check failed: target user matches personal profile."))
        }

        return try {
            // Standard Android intent flow to delete a package in a specific user
            val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")).apply {
                putExtra(Intent.EXTRA_USER, workUser)
                // NEW_TASK is required because the context may not be an Activity, and Android
                // rejects starting an activity from such a context without it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Success only means the prompt was opened; whether the user confirms the uninstall is
            // not observed here.
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Opens the system app details page for the specified application instance
     * inside the Work Profile.
     */
    fun openWorkProfileAppInfo(packageName: String, status: WorkProfileStatus = getProfileStatus()): Result<Unit> {
        // Fails early when LauncherApps or the work handle is missing, before any lookup.
        val apps = launcherApps ?: return Result.failure(IllegalStateException("LauncherApps unavailable."))
        val workUser = status.workUserHandle ?: return Result.failure(IllegalStateException("No active Work Profile detected."))
        val activity = try {
            apps.getActivityList(packageName, workUser).firstOrNull()
        } catch (t: Throwable) {
            null
        }
        
        return if (activity != null) {
            try {
                // The details page is resolved from the first launchable component of the package
                // in the work user.
                apps.startAppDetailsActivity(activity.componentName, workUser, null, null)
                Result.success(Unit)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        } else {
            Result.failure(IllegalStateException("App not found in Work Profile."))
        }
    }

    /**
     * Any failure while loading or converting the icon gives null, so the app is still listed
     * without an icon.
     */
    private fun extractIconBitmap(info: LauncherActivityInfo, isWorkProfileContext: Boolean): ImageBitmap? {
        return try {
            val drawable = if (isWorkProfileContext) {
                // A density of 0 asks for the default density, and the badged form adds the
                // work-profile marker to the icon.
                info.getBadgedIcon(0)
            } else {
                info.getIcon(0)
            }
            // The drawable is drawn into a 96 by 96 pixel bitmap whatever its original size, then
            // wrapped for Compose.
            drawable.toBitmap(96, 96).asImageBitmap()
        } catch (t: Throwable) {
            null
        }
    }
}
