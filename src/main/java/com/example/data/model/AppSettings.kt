/*
 * Holds user settings as an immutable value; defaults are dark theme, English, onboarding
 * incomplete and every notification on.
 */
package com.example.data.model

data class AppSettings(
    val onboardingCompleted: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val language: AppLanguage = AppLanguage.ENGLISH,
    val notifyProfileSetup: Boolean = true,
    val notifyInstallEvents: Boolean = true,
    val notifyProfileChanges: Boolean = true
)
