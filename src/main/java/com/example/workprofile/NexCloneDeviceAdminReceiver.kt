package com.example.workprofile

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.example.R
import com.example.notifications.NexCloneNotificationManager

/**
 * Device admin receiver that handles enable/disable and provisioning completion signals
 * for the Work Profile.
 */
class NexCloneDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        NexCloneNotificationManager(context).notifyProfileAvailabilityChanged(
            "NexClone Device Admin component was enabled for Managed Profile management."
        )
    }

    /**
     * Runs once the managed profile is provisioned. Setup is reported as complete even when naming
     * or enabling the profile fails in step 1.
     */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        // If no DevicePolicyManager is available, the method returns early, so neither the profile
        // settings nor the completion notice happen.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        val adminComponent = getComponentName(context)

        // 1. Apply the profile display name and enable the profile; failures are ignored
        runCatching {
            // Set profile name
            dpm.setProfileName(adminComponent, context.getString(R.string.work_profile_name))
            // Mark the managed profile as enabled
            dpm.setProfileEnabled(adminComponent)
        }

        // 2. Trigger lifecycle notification that setup has been achieved
        NexCloneNotificationManager(context).notifyProfileSetupComplete(true)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        NexCloneNotificationManager(context).notifyProfileAvailabilityChanged(
            "NexClone Work Profile management was disabled."
        )
    }

    companion object {
        /**
         * Builds the admin component passed to DevicePolicyManager calls. It always names this
         * receiver class within the application's package.
         */
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context.applicationContext, NexCloneDeviceAdminReceiver::class.java)
        }
    }
}
