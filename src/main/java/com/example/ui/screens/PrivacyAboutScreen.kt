/*
 * Renders a read-only privacy and app-information page: a fixed top bar with back navigation above
 * a scrolling, width-capped column of cards holding static text, plus an optional licenses dialog.
 * The only state is a remembered boolean. The licenses button sets it to true, and the dialog's
 * dismiss and close actions set it back to false; each change recomposes the screen so the dialog
 * appears or disappears. A private helper draws every permission entry as a label-and-reason pair,
 * so the disclosure card keeps one layout. The caller's onNavigateBack is handed only to the top
 * bar.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.components.NexCloneBrandMark
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.theme.LocalNexCloneColors

@Composable
fun PrivacyAboutScreen(onNavigateBack: () -> Unit) {
    // Reads the theme's extra semantic colors once, so the accent and border colors below come
    // from whichever provider wraps this screen.
    val semantic = LocalNexCloneColors.current
    // remember keeps the flag across recompositions but not across activity recreation, since this
    // is not rememberSaveable. An open dialog therefore closes when the device rotates.
    var showLicensesDialog by remember { mutableStateOf(false) }

    // The test tag lets UI tests find the screen root. Centering horizontally is what keeps the
    // width-capped inner column in the middle of wide displays.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("privacy_about_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The top bar sits outside the scrolling column, so it stays in place while the cards
        // scroll beneath it.
        NexCloneTopBar(title = "Privacy & About", onNavigateBack = onNavigateBack)

        // Modifier order matters here. widthIn caps the column before fillMaxSize, so a
        // 1000dp-wide tablet gets a centered 680dp column while a 400dp phone uses the full 400dp.
        // Padding placed after verticalScroll applies to the scrolled content, so it scrolls with
        // the cards. spacedBy puts 14dp only between children, not before the first or after the
        // last.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // App brand profile card
            NexCloneCard {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 56dp mark and the 14dp spacer after it set the indent of the three text
                    // lines beside it.
                    NexCloneBrandMark(size = 56.dp)
                    Spacer(modifier = Modifier.width(14.dp))
                    Column {
                        Text(
                            text = "NexClone",
                            style = MaterialTheme.typography.headlineMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = "One Phone. Multiple Worlds.",
                            style = MaterialTheme.typography.bodySmall,
                            color = semantic.cyanAccent
                        )
                        Text(
                            text = "Version 1.0.0 (1) · com.nexclone.app",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // The card's content is a composable lambda held on the
            // ComposableSingletonsPrivacyAboutScreen object rather than a trailing lambda, so its
            // text is defined there and not in this function.
            NexCloneCard(content = ComposableSingletonsPrivacyAboutScreen.sandboxingNoticeContent)

            // Policy highlights summary
            NexCloneCard {
                Text(
                    text = "Google Play Policy Compliance",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.height(8.dp))
                // All bullets are one string joined with newlines and shown by a single Text. A
                // new bullet needs its own leading marker and a newline at the end of the line
                // before it.
                Text(
                    text = "• No VPN services: NexClone runs fully via virtual workspace APIs.\n" +
                        "• No fake permissions: Explicitly declared copies only when user acts.\n" +
                        "• Declared ad declarations: Rewarded ads declared with Google UMP consent lifecycle.\n" +
                        "• Declared billing keys: Premium plans declared via Google Play Billing Library BuildConfig.\n" +
                        "• Declared device-admin dialogs: Work profile provisioning managed by native Android wizard only.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Permission disclosures
            NexCloneCard {
                Text(
                    text = "Permissions Disclosure",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // This 10dp gap under the heading is slightly larger than the 8dp gap used by the
                // other cards.
                Spacer(modifier = Modifier.height(10.dp))

                // Every row except the last is followed by a divider. A row appended at the end
                // needs a divider inserted before it to keep the same separation.
                PermissionDisclosureRow(
                    name = "<queries> LAUNCHER Intent",
                    reason = "Policy-compliant discovery of launchable apps without requesting QUERY_ALL_PACKAGES. Your installed app list stays strictly on-device."
                )
                // The 8dp vertical padding on each divider gives 16dp plus the line's thickness
                // between neighbouring rows.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = semantic.cardBorder
                )
                PermissionDisclosureRow(
                    name = "INTERNET & ACCESS_NETWORK_STATE",
                    reason = "Required solely for Google Mobile Ads (rewarded ads), Google UMP consent forms, and Google Play Billing verification."
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = semantic.cardBorder
                )
                PermissionDisclosureRow(
                    name = "POST_NOTIFICATIONS (Android 13+)",
                    reason = "Optional runtime permission for Work Profile setup completion, app enablement status, and profile availability alerts."
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = semantic.cardBorder
                )
                PermissionDisclosureRow(
                    name = "BIND_DEVICE_ADMIN (Work Profile)",
                    reason = "Used only if you explicitly approve Android's Managed Profile provisioning wizard."
                )
            }

            // Data handling summary
            NexCloneCard {
                Text(
                    text = "Data Safety",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "App lists, workspace settings and preferences are stored locally on this device.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Like the earlier notice card, this card takes its content from a lambda on the same
            // singleton object.
            NexCloneCard(content = ComposableSingletonsPrivacyAboutScreen.storageNoticeContent)

            // Privacy policy & terms summary
            NexCloneCard {
                Text(
                    text = "Privacy Policy & Terms Summary",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "• NexClone does not collect user accounts, app credentials, or installed app lists on external servers.\n" +
                        "• Advertising consent is managed transparently through Google's User Messaging Platform (UMP).\n" +
                        "• Subscriptions are processed and verified exclusively through Google Play Billing.\n" +
                        "• You may clear local preferences and ledger data at any time from Settings.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(modifier = Modifier.height(14.dp))
                // The click only flips the flag. The dialog itself is composed further down,
                // outside the scrolling column.
                OutlinedButton(
                    onClick = { showLicensesDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("open_source_licenses_button"),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Open-Source Licenses")
                }
            }

            // This spacer follows the 14dp list spacing and comes before the 12dp bottom padding,
            // leaving 14 + 16 + 12 = 42dp below the last card.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // The dialog is in composition only while the flag is true. AlertDialog draws in its own
    // window, so placing it after the outer Column does not affect the page layout.
    if (showLicensesDialog) {
        // Dismissing by the back gesture or an outside tap and pressing Close both clear the same
        // flag, and these are the only ways out of the dialog.
        AlertDialog(
            onDismissRequest = { showLicensesDialog = false },
            confirmButton = {
                TextButton(onClick = { showLicensesDialog = false }) {
                    Text("Close")
                }
            },
            title = { Text("Open Source Notices") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())
                ) {
                    // The notice list is one static string. Adding a library means appending
                    // another bulleted line in the same format.
                    Text(
                        "This build incorporates standard open-source libraries:\n\n" +
                            "• Jetpack Compose & Androidx (Apache 2.0)\n" +
                            "• Kotlin Coroutines (Apache 2.0)\n" +
                            "• Hilt Dependency Injection (Apache 2.0)\n" +
                            "• Google Mobile Ads SDK (Google Play Ads Policy Compliant)\n" +
                            "• Google Play Billing (Google Terms of Service)"
                    )
                }
            }
        )
    }
}

/**
 * Draws one disclosure entry as the permission name in the accent color over its reason, 2dp
 * apart. The color comes from the composition local inside the helper, so callers pass only the
 * two strings.
 */
@Composable
private fun PermissionDisclosureRow(name: String, reason: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = name,
            style = MaterialTheme.typography.labelSmall,
            color = LocalNexCloneColors.current.cyanAccent
        )
        Text(
            text = reason,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
