/*
 * Holds the fixed text blocks of the privacy and about screen as composable lambdas in one object,
 * so each is built once and passed by reference into layout slots. Each lambda's receiver type
 * decides where it can go: column content, row content, or a plain slot.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Static composable lambdas shared by the privacy and about screen. */
object ComposableSingletonsPrivacyAboutScreen {
    /**
     * Column content for the storage notice: a titleMedium heading, an 8 dp gap, then bodyMedium
     * text, with colors read from MaterialTheme so they follow the caller's color scheme.
     */
    internal val storageNoticeContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Local Encrypted Storage Notice",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Clone slot counters, processed reward IDs, and app preferences are stored locally using AndroidX EncryptedSharedPreferences (AES-256). Local encrypted storage protects on-device preference integrity and prevents duplicate callback credits, but does not act as server-side anti-fraud enforcement.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * Usable only in a slot that supplies a RowScope receiver; with no style set, the label takes
     * the surrounding text style.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    /**
     * Receiver-less title slot with no style argument, so its look comes from where it is placed.
     */
    internal val licensesTitle: @Composable () -> Unit = {
        Text(
            text = "Open-Source Licenses"
        )
    }
    /**
     * trimIndent removes the indentation shared by the lines and drops the blank first and last
     * lines, so the bullets render flush left while the source stays indented.
     */
    internal val licensesText: @Composable () -> Unit = {
        Text(
            text = """
                        NexClone incorporates open-source libraries under the Apache License 2.0:
                        
                        • Jetpack Compose & Material 3 (AndroidX)
                        • AndroidX Navigation Compose & Lifecycle
                        • AndroidX Security Crypto & Tink
                        • Kotlin Standard Library & Coroutines
                        • Space Grotesk, Inter, and JetBrains Mono (SIL OFL 1.1)
                        
                        Proprietary SDKs integrated per their respective terms:
                        • Google Play Billing Library
                        • Google Mobile Ads SDK & User Messaging Platform
                        """.trimIndent(),
            style = MaterialTheme.typography.bodySmall
        )
    }
    /**
     * Row-scoped label for the action that shows the license text; like the Close label it sets no
     * style.
     */
    internal val viewLicensesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "View Open-Source Licenses")
    }
    /**
     * Laid out like the storage notice: titleMedium heading, 8 dp gap, bodyMedium body.
     */
    internal val sandboxingNoticeContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Android Sandboxing & Honest Architecture",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "NexClone relies exclusively on Android's official Managed Profile (Work Profile) APIs: LauncherApps, UserHandle, and DevicePolicyManager. NexClone never unpacks, renames, or resigns third-party APKs, never bypasses Android package signatures, and never reads private data or credentials from other applications.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
