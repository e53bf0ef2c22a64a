/*
 * Holds the route strings for the navigation graph, plus builders that fill in the package name
 * for the two routes that take an argument.
 */
package com.example.ui.navigation

import android.net.Uri

object NexCloneRoutes {
    const val SPLASH = "splash"
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val INSTALLED_APPS = "installed_apps"
    /**
     * The {packageName} placeholder is the argument filled by appDetails.
     */
    const val APP_DETAILS = "app_details/{packageName}"
    const val CLONE_PROGRESS = "clone_progress"
    const val CLONE_DETAILS = "clone_details/{packageName}"
    const val WORK_PROFILE_SETUP = "work_profile_setup"
    const val REWARD_HISTORY = "reward_history"
    const val MY_CLONES = "my_clones"
    const val PREMIUM = "premium"
    const val SETTINGS = "settings"
    const val PRIVACY_ABOUT = "privacy_about"

    /**
     * Uri.encode escapes characters such as '/', so a name like a/b becomes a%2Fb and stays one
     * path segment.
     */
    fun appDetails(packageName: String) = "app_details/${Uri.encode(packageName)}"
    fun cloneDetails(packageName: String) = "clone_details/${Uri.encode(packageName)}"
}
