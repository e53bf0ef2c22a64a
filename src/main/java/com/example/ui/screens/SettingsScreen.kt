/*
 * Shows the settings as a scrollable column of cards bound to an AppSettings snapshot, and passes
 * every choice to the caller's callbacks instead of changing any setting itself. The screen keeps
 * three pieces of its own state: whether the clear dialog is open, whether the notification
 * permission is granted, and the dialog's ledger-reset checkbox. The permission flag is read from
 * the system once, on first composition; after that only the permission launcher's result changes
 * it, and that result is also forwarded to the caller. The private helpers at the end build the
 * card titles, radio rows, switch rows and link rows, each with a test tag and a click target that
 * spans the whole row.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.data.model.AppLanguage
import com.example.data.model.AppSettings
import com.example.data.model.PremiumEntitlement
import com.example.data.model.ThemeMode
import com.example.data.model.WorkProfileStatus
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneListItem
import com.example.ui.components.NexCloneTopBar
import com.example.ui.theme.LocalNexCloneColors

/** Theme, language, notifications, ad consent, local data and links to the other screens. */
@Composable
fun SettingsScreen(
    settingsState: AppSettings,
    entitlement: PremiumEntitlement,
    profileStatus: WorkProfileStatus,
    consentStatusLabel: String,
    onSelectTheme: (ThemeMode) -> Unit,
    onSelectLanguage: (AppLanguage) -> Unit,
    onToggleNotifyProfileSetup: (Boolean) -> Unit,
    onToggleNotifyInstallEvents: (Boolean) -> Unit,
    onToggleNotifyProfileChanges: (Boolean) -> Unit,
    onClearLocalPreferences: (resetLedgerToo: Boolean) -> Unit,
    onReviewConsent: () -> Unit,
    onOpenPremium: () -> Unit,
    onOpenRewardHistory: () -> Unit,
    onOpenWorkProfileSetup: () -> Unit,
    onOpenPrivacyAbout: () -> Unit,
    onRequestNotificationPermissionResolved: (Boolean) -> Unit
) {
    // App-specific colours from a composition local; success, warning, danger and cyanAccent below
    // come from here, not from the Material colour scheme.
    val colors = LocalNexCloneColors.current
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so an open dialog is closed again if the activity
    // is recreated.
    var showClearDialog by remember { mutableStateOf(false) }
    // Below Android 13 notifications need no runtime permission.
    val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // Computed only on first composition. Below Android 13 it starts true, and the needsPermission
    // check below hides the status line and button there anyway.
    var permissionGranted by remember {
        mutableStateOf(
            !needsPermission ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Registered on every composition because the launcher must be set up the same way each time;
    // it is launched only from the Allow Notifications button. The local flag is updated before
    // the caller hears the result, so the status text and button switch in the same recomposition.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted = granted
        onRequestNotificationPermissionResolved(granted)
    }

    // The outer column fills the screen and centres the inner column, so on wide screens the
    // capped content sits in the middle.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("settings_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NexCloneTopBar(title = "Settings")
        // widthIn comes before fillMaxSize, so the column fills the width only up to 680dp.
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // staying fixed.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            NexCloneCard {
                CardTitle("Theme")
                // One radio row per ThemeMode entry, in declaration order. The tag is built from
                // the lower-cased enum name; for example, LIGHT gives "settings_theme_light". A
                // row is selected only when the stored mode equals it, and tapping a row only
                // reports the choice.
                ThemeMode.entries.forEach { mode ->
                    ChoiceRow(
                        label = mode.label,
                        selected = settingsState.themeMode == mode,
                        onClick = { onSelectTheme(mode) },
                        tag = "settings_theme_${mode.name.lowercase()}"
                    )
                }
            }

            NexCloneCard {
                CardTitle("Language")
                // Works like the theme card, but the tag uses the language code; for example, a
                // language with code "de" gets "settings_language_de".
                AppLanguage.entries.forEach { language ->
                    ChoiceRow(
                        label = language.displayName,
                        selected = settingsState.language == language,
                        onClick = { onSelectLanguage(language) },
                        tag = "settings_language_${language.code}"
                    )
                }
            }

            NexCloneCard {
                CardTitle("Notifications")
                // Each switch shows the stored flag and reports the toggled value. The switch
                // itself changes only when the caller updates settingsState.
                SwitchRow("Work Profile setup complete", settingsState.notifyProfileSetup, onToggleNotifyProfileSetup, "settings_notify_profile_setup_switch")
                SwitchRow("Clone ready or failed", settingsState.notifyInstallEvents, onToggleNotifyInstallEvents, "settings_notify_install_events_switch")
                SwitchRow("Work Profile availability changes", settingsState.notifyProfileChanges, onToggleNotifyProfileChanges, "settings_notify_profile_changes_switch")
                // The status line appears only where a runtime permission exists. The button
                // appears only while the permission is not granted, so a granted result from the
                // launcher removes it.
                if (needsPermission) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = if (permissionGranted) "Notification permission: granted" else "Notification permission: not granted",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (permissionGranted) colors.success else colors.warning
                    )
                    if (!permissionGranted) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                            modifier = Modifier.fillMaxWidth().testTag("settings_notification_permission_button"),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Allow Notifications") }
                    }
                }
            }

            NexCloneCard {
                CardTitle("Ad Consent")
                // The label is shown exactly as the caller passed it; the button below only calls
                // onReviewConsent, and any outcome is left to the caller.
                Text(
                    text = consentStatusLabel,
                    modifier = Modifier.testTag("settings_consent_status"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = onReviewConsent,
                    modifier = Modifier.fillMaxWidth().testTag("settings_review_consent_button"),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Review Consent") }
            }

            // The Premium subtitle depends only on entitlement.isPremium, and the Work Profile
            // subtitle is profileStatus.summaryTitle as given. Every row just calls its navigation
            // callback.
            LinkRow(Icons.Filled.WorkspacePremium, "Premium", if (entitlement.isPremium) "Premium active" else "Free plan", "settings_link_premium", onOpenPremium)
            LinkRow(Icons.Filled.History, "Clone Slot Ledger", "Unlocked, used and available slots", "settings_link_reward_history", onOpenRewardHistory)
            LinkRow(Icons.Filled.Work, "Work Profile Setup", profileStatus.summaryTitle, "settings_link_work_profile_setup", onOpenWorkProfileSetup)
            LinkRow(Icons.Filled.Info, "Privacy & About", "Data safety, permissions and licences", "settings_link_privacy_about", onOpenPrivacyAbout)

            NexCloneCard {
                CardTitle("Local Data")
                Text(
                    text = "Resets theme, language and notification choices on this device.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(10.dp))
                // This button only opens the dialog; nothing is cleared until the dialog is
                // confirmed.
                Button(
                    onClick = { showClearDialog = true },
                    modifier = Modifier.fillMaxWidth().testTag("settings_clear_preferences_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.danger, contentColor = MaterialTheme.colorScheme.onError)
                ) { Text("Clear Local Preferences") }
            }
            // Extra space after the last card so it does not end flush with the bottom of the
            // scroll area.
            Spacer(Modifier.height(8.dp))
        }
    }

    // The dialog is drawn outside the scrolling column, so it does not scroll with the content.
    // resetLedger is remembered inside this if block, so it is dropped when the dialog closes and
    // starts unchecked each time it opens.
    if (showClearDialog) {
        var resetLedger by remember { mutableStateOf(false) }
        // Dismissing, Cancel and Clear all set showClearDialog to false. Only Clear calls
        // onClearLocalPreferences, passing the checkbox value at that moment.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            modifier = Modifier.testTag("settings_clear_dialog"),
            title = { Text("Clear local preferences?") },
            text = {
                Column {
                    Text("Your settings return to their defaults.")
                    Spacer(Modifier.height(8.dp))
                    // The whole row is toggleable with a checkbox role, so tapping the label also
                    // flips the value.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(value = resetLedger, role = Role.Checkbox, onValueChange = { resetLedger = it })
                            .testTag("settings_reset_ledger_checkbox"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange is null, so the checkbox takes no clicks of its own and
                        // the row is the single control that accessibility services and tests see.
                        Checkbox(checked = resetLedger, onCheckedChange = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Also reset the slot ledger")
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showClearDialog = false
                        onClearLocalPreferences(resetLedger)
                    },
                    modifier = Modifier.testTag("settings_clear_confirm_button")
                ) { Text("Clear") }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }, modifier = Modifier.testTag("settings_clear_cancel_button")) {
                    Text("Cancel")
                }
            }
        )
    }
}

/**
 * Emits a title and a 6dp gap straight into the caller's layout, so it relies on being placed
 * inside a column such as the card's content.
 */
@Composable
private fun CardTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
    Spacer(Modifier.height(6.dp))
}

/**
 * The whole row is selectable with a radio-button role. The RadioButton gets onClick = null so it
 * only draws the state. Because testTag follows selectable on the same node, a click on the tag
 * triggers the row's onClick.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit, tag: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .testTag(tag)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * toggleable passes the negated value to onCheckedChange; for example, checked = true reports
 * false. The label's weight of 1 pushes the switch to the far end.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .testTag(tag)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Both icons have no content description, so the list item's title and subtitle carry the meaning
 * for accessibility.
 */
@Composable
private fun LinkRow(icon: ImageVector, title: String, subtitle: String, tag: String, onClick: () -> Unit) {
    NexCloneListItem(
        title = title,
        subtitle = subtitle,
        testTag = tag,
        onClick = onClick,
        leading = { Icon(icon, contentDescription = null, tint = LocalNexCloneColors.current.cyanAccent) },
        trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
    )
}
