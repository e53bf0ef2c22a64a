/*
 * Shows a modal dialog that offers to unlock cloning of one installed app, either by watching a
 * rewarded ad or by going premium. The caller owns the ad flow: the dialog only reads the given
 * AdFlowState and reports user choices through three callbacks, so it changes only when the caller
 * passes a new state. While an ad is loading or showing, the dialog cannot be dismissed and every
 * button is disabled. After an error or an ad closed without reward, it shows the state's message
 * and relabels the main button as a retry.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.AdFlowState
import com.example.data.model.InstalledAppInfo
import com.example.ui.theme.LocalNexCloneColors

/**
 * Nothing is stored here. Each recomposition rebuilds the whole dialog from targetApp and
 * adFlowState.
 */
@Composable
fun UnlockCloneDialog(
    targetApp: InstalledAppInfo,
    adFlowState: AdFlowState,
    onWatchAd: () -> Unit,
    onDismiss: () -> Unit,
    onUpgradePremium: () -> Unit
) {
    val semantic = LocalNexCloneColors.current
    // Only Loading and Showing count as busy. Every other state, including Error and
    // DismissedWithoutReward, leaves the dialog fully interactive so the user can retry or leave.
    val isBusy = adFlowState is AdFlowState.Loading || adFlowState is AdFlowState.Showing
    val shape = RoundedCornerShape(20.dp)

    // Back presses and taps outside are ignored while busy, so the user cannot close the dialog
    // while an ad request or display is still running.
    AlertDialog(
        onDismissRequest = {
            if (!isBusy) onDismiss()
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("unlock_clone_dialog"),
        shape = shape,
        containerColor = semantic.cardSurface,
        icon = {
            Icon(
                imageVector = Icons.Filled.PlayCircle,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = semantic.cyanAccent
            )
        },
        title = { Text(stringResource(R.string.unlock_clone_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.unlock_clone_description),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "Target app: ${targetApp.appName}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // At most one status line appears, chosen by the first matching state. Any state
                // not matched here adds no status line.
                if (adFlowState is AdFlowState.Loading) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(
                            "Loading Google AdMob rewarded ad (max 12s)…",
                            style = MaterialTheme.typography.bodySmall,
                            color = semantic.cyanAccent
                        )
                    }
                } else if (adFlowState is AdFlowState.Showing) {
                    Text(
                        "Displaying rewarded ad…",
                        style = MaterialTheme.typography.bodySmall,
                        color = semantic.cyanAccent
                    )
                } else if (adFlowState is AdFlowState.Error) {
                    // The error text comes from the state itself and is shown in the danger
                    // colour. A dismissal without reward uses the warning colour below, which
                    // keeps the two outcomes visually apart.
                    Text(
                        adFlowState.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = semantic.danger
                    )
                } else if (adFlowState is AdFlowState.DismissedWithoutReward) {
                    Text(
                        adFlowState.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = semantic.warning
                    )
                }

                Spacer(modifier = Modifier.height(2.dp))
                // The premium button is disabled while busy, like the other buttons, so upgrading
                // cannot start while an ad is active.
                TextButton(
                    onClick = onUpgradePremium,
                    enabled = !isBusy,
                    modifier = Modifier.testTag("unlock_dialog_premium_button")
                ) {
                    Text("Go Premium → unlimited clones, no ads")
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onWatchAd,
                enabled = !isBusy,
                modifier = Modifier.testTag("unlock_dialog_watch_ad_button"),
                shape = RoundedCornerShape(12.dp)
            ) {
                // Both failure outcomes relabel the button to a retry, but onClick stays
                // onWatchAd. A retry is just another call to the same callback, and the caller is
                // expected to move the state back to Loading.
                val label = when {
                    adFlowState is AdFlowState.Error -> "Retry Watch Ad"
                    adFlowState is AdFlowState.DismissedWithoutReward -> "Retry Watch Ad"
                    else -> stringResource(R.string.action_watch_ad)
                }
                Text(label)
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                enabled = !isBusy,
                modifier = Modifier.testTag("unlock_dialog_not_now_button"),
                shape = RoundedCornerShape(12.dp)
            ) { Text(stringResource(R.string.action_not_now)) }
        }
    )
}
