/*
 * Keeps app settings in a key-value store and mirrors them in a StateFlow that observers collect.
 * The flow is seeded once from the store at construction. Each setter writes its key to the store
 * first, then replaces the flow value with a copy that changes only that field. The store and the
 * flow stay in step only if every write goes through this class.
 */
package com.example.data.repository

import com.example.data.model.AppLanguage
import com.example.data.model.AppSettings
import com.example.data.model.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PreferencesRepository(
    private val store: KeyValueStore
) {

    /**
     * Runs loadSettings during construction, so the store must already be readable when the
     * repository is created.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    fun setOnboardingCompleted(completed: Boolean) {
        store.putBoolean(KEY_ONBOARDING_COMPLETED, completed)
        _settings.value = _settings.value.copy(onboardingCompleted = completed)
    }

    fun setThemeMode(mode: ThemeMode) {
        store.putString(KEY_THEME_MODE, mode.name)
        _settings.value = _settings.value.copy(themeMode = mode)
    }

    fun setLanguage(language: AppLanguage) {
        store.putString(KEY_LANGUAGE, language.name)
        _settings.value = _settings.value.copy(language = language)
    }

    fun setNotifyProfileSetup(enabled: Boolean) {
        store.putBoolean(KEY_NOTIFY_PROFILE_SETUP, enabled)
        _settings.value = _settings.value.copy(notifyProfileSetup = enabled)
    }

    fun setNotifyInstallEvents(enabled: Boolean) {
        store.putBoolean(KEY_NOTIFY_INSTALL_EVENTS, enabled)
        _settings.value = _settings.value.copy(notifyInstallEvents = enabled)
    }

    fun setNotifyProfileChanges(enabled: Boolean) {
        store.putBoolean(KEY_NOTIFY_PROFILE_CHANGES, enabled)
        _settings.value = _settings.value.copy(notifyProfileChanges = enabled)
    }

    /**
     * Wipes every key, then marks onboarding as completed again so a reset does not send the user
     * back through onboarding. The other fields take AppSettings' own defaults rather than the
     * fallbacks in loadSettings.
     */
    fun clearPreferences() {
        store.clear()
        _settings.value = AppSettings(onboardingCompleted = true)
        store.putBoolean(KEY_ONBOARDING_COMPLETED, true)
    }

    private fun loadSettings(): AppSettings {
        val themeName = store.getString(KEY_THEME_MODE, ThemeMode.DARK.name) ?: ThemeMode.DARK.name
        // A stored name that matches no constant, for example "SEPIA", makes valueOf throw, and
        // runCatching turns that into DARK; the language below is handled the same way.
        val themeMode = runCatching { ThemeMode.valueOf(themeName) }.getOrDefault(ThemeMode.DARK)
        val langName = store.getString(KEY_LANGUAGE, AppLanguage.ENGLISH.name) ?: AppLanguage.ENGLISH.name
        val language = runCatching { AppLanguage.valueOf(langName) }.getOrDefault(AppLanguage.ENGLISH)

        return AppSettings(
            onboardingCompleted = store.getBoolean(KEY_ONBOARDING_COMPLETED, false),
            themeMode = themeMode,
            language = language,
            notifyProfileSetup = store.getBoolean(KEY_NOTIFY_PROFILE_SETUP, true),
            notifyInstallEvents = store.getBoolean(KEY_NOTIFY_INSTALL_EVENTS, true),
            notifyProfileChanges = store.getBoolean(KEY_NOTIFY_PROFILE_CHANGES, true)
        )
    }

    companion object {
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_LANGUAGE = "app_language"
        private const val KEY_NOTIFY_PROFILE_SETUP = "notify_profile_setup"
        private const val KEY_NOTIFY_INSTALL_EVENTS = "notify_install_events"
        private const val KEY_NOTIFY_PROFILE_CHANGES = "notify_profile_changes"
    }
}
