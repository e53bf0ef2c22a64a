/*
 * Describes one app: its identity, version, profile and launcher flags, and an eligibility with
 * its reason text; the icon and both component class names default to null.
 */
package com.example.data.model

import androidx.compose.ui.graphics.ImageBitmap

data class InstalledAppInfo(
    val packageName: String,
    val appName: String,
    val versionName: String,
    val isSystemApp: Boolean,
    val isInWorkProfile: Boolean,
    val isInPersonalProfile: Boolean,
    val hasLauncherActivity: Boolean,
    val eligibility: CloneEligibility,
    val eligibilityReason: String,
    val icon: ImageBitmap? = null,
    val personalComponentClass: String? = null,
    val workComponentClass: String? = null,
)
