/*
 * Posts work-profile and per-app install status notifications through a single channel. The
 * channel is created at construction and again before every post. Each public notify method only
 * picks an id, title and body and hands off to postNotification. Nothing is posted without
 * notification permission, and a posted notification opens MainActivity when tapped and dismisses
 * itself.
 */
package com.example.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R

class NexCloneNotificationManager(
    private val context: Context
) {
    companion object {
        const val CHANNEL_ID = "nexclone_status_alerts"
        /**
         * Fixed ids make a newer profile notification replace the earlier one of the same kind
         * instead of stacking.
         */
        private const val ID_PROFILE_SETUP = 1001
        private const val ID_PROFILE_CHANGE = 1002
        /**
         * Per-app ids add the app name's hash to a base, so repeat messages for one app replace
         * each other, with success and failure kept on separate bases.
         */
        private const val ID_INSTALL_BASE = 2000
        private const val ID_INSTALL_ERROR_BASE = 3000
    }

    init {
        ensureNotificationChannel()
    }

    fun ensureNotificationChannel() {
        // Returns quietly if the notification service is not a NotificationManager.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    fun hasNotificationPermission(): Boolean {
        // Before Android 13 no runtime permission is needed to post, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    fun notifyProfileSetupComplete(enabled: Boolean = true) {
        // False skips the post, so callers can pass a user setting straight through.
        if (!enabled) return
        postNotification(
            notificationId = ID_PROFILE_SETUP,
            title = "Work Profile Ready",
            body = "NexClone Work Profile has been enabled and is ready for isolated app instances."
        )
    }

    fun notifyAppInstallSuccess(appName: String, enabled: Boolean = true) {
        if (!enabled) return
        postNotification(
            notificationId = ID_INSTALL_BASE + appName.hashCode(),
            title = "Work Profile Instance Ready",
            body = "$appName is now available in your Android Work Profile."
        )
    }

    fun notifyAppInstallFailure(appName: String, reason: String, enabled: Boolean = true) {
        if (!enabled) return
        postNotification(
            notificationId = ID_INSTALL_ERROR_BASE + appName.hashCode(),
            title = "Could Not Prepare $appName",
            body = reason
        )
    }

    fun notifyProfileAvailabilityChanged(statusSummary: String, enabled: Boolean = true) {
        if (!enabled) return
        postNotification(
            notificationId = ID_PROFILE_CHANGE,
            title = "Work Profile Status Updated",
            body = statusSummary
        )
    }

    private fun postNotification(
        notificationId: Int,
        title: String,
        body: String
    ) {
        if (!hasNotificationPermission()) return
        ensureNotificationChannel()

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Using the notification id as the request code keeps each notification's pending intent
        // distinct; FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingLaunch = PendingIntent.getActivity(
            context,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle lets long bodies, such as failure reasons, expand past a single line.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingLaunch)
            .setAutoCancel(true)
            .build()

        // Exceptions from notify, such as one raised when the permission is revoked after the
        // check, are swallowed so posting never crashes the caller.
        runCatching {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        }
    }
}
