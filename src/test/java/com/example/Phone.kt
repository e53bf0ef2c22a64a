package com.example

import android.Manifest
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.EncryptedPrefsKeyValueStore
import com.example.data.repository.PreferencesRepository
import com.example.workprofile.NexCloneDeviceAdminReceiver
import java.security.Security
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/** Robolectric's DevicePolicyManager has no isProvisioningAllowed; the phone set-up decides it. */
@Implements(DevicePolicyManager::class)
class ShadowProvisioningDevicePolicyManager : ShadowDevicePolicyManager() {
    @Implementation
    protected fun isProvisioningAllowed(action: String): Boolean = provisioningAllowed

    companion object {
        var provisioningAllowed = true
    }
}

/**
 * Sets the Robolectric phone up before MainActivity starts (use it as the outer rule): the keystore
 * stand-in, the managed-users feature, provisioning, the notification permission, and launchable
 * apps in the personal profile and, optionally, in a work profile that holds the Play Store.
 */
class PhoneRule(
    private val workProfile: Boolean = true,
    private val profileOwner: Boolean = false,
    private val provisioningAllowed: Boolean = true,
    private val notificationsAllowed: Boolean = true,
    private val onboarded: Boolean = true,
    private val playStoreInWork: Boolean = true,
) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    public override fun before() {
        // AndroidViewModelFactory keeps the first Application it is given for the whole process;
        // each Robolectric test has a new one, so the factory must not hand on the last test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStore())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true)
        ShadowProvisioningDevicePolicyManager.provisioningAllowed = provisioningAllowed
        if (notificationsAllowed) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (profileOwner) {
            shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setProfileOwner(NexCloneDeviceAdminReceiver.getComponentName(app))
        }
        addApp(PERSONAL, "com.example.notes", "Notes", version = "2.1")
        addApp(PERSONAL, "com.example.chat", "Chat", version = "5.0")
        addApp(PERSONAL, "com.android.calculator2", "Calculator", system = true, version = "9")
        if (workProfile) {
            shadowOf(app.getSystemService(UserManager::class.java)).addUserProfile(WORK)
            if (playStoreInWork) addApp(WORK, "com.android.vending", "Google Play Store", system = true)
            addApp(WORK, "com.example.chat", "Chat")
        }
        // Through the app's own store, as a finished onboarding leaves it.
        if (onboarded) PreferencesRepository(EncryptedPrefsKeyValueStore.create(app, "nexclone_preferences_enc")).setOnboardingCompleted(true)
    }

    /** Makes one launchable activity of [pkg] visible to LauncherApps for [user]. */
    fun addApp(user: UserHandle, pkg: String, label: String, system: Boolean = false, version: String? = null) {
        val appInfo = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.MainActivity"
            nonLocalizedLabel = label
            applicationInfo = appInfo
        }
        val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)
        val info = LauncherActivityInfo::class.java
            .getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
            .apply { isAccessible = true }
            .newInstance(app, internal)
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(user, info)
        if (version != null) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                versionName = version
                applicationInfo = appInfo
            })
        }
    }

    companion object {
        val PERSONAL: UserHandle get() = Process.myUserHandle()
        val WORK: UserHandle = UserHandle.of(10)
    }
}
