/*
 * Renders the detail view for one app that may exist in both the personal profile and the Work
 * Profile, and hands every user action to callbacks supplied by the caller. With a null app it
 * shows only the top bar and an empty-state card and returns early. Otherwise it stacks four cards
 * in a width-capped scrolling column: a header, a work-copy section, a personal-copy section and a
 * removal section. Each action button is enabled only by the matching isInWorkProfile or
 * isInPersonalProfile flag. Removal runs through one local boolean: the danger button sets it, and
 * the AlertDialog shown while it is true either just clears it or clears it and passes the whole
 * app to onRemoveWorkCopyOnly.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import com.example.data.model.InstalledAppInfo
import com.example.ui.components.AppIconBox
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.components.StatusPill
import com.example.ui.theme.LocalNexCloneColors

/**
 * Keeps no state of its own beyond the dialog flag. The launch and app-info callbacks receive
 * app.packageName as a String, while the removal callback receives the full InstalledAppInfo
 * object.
 */
@Composable
fun CloneDetailsScreen(
    app: InstalledAppInfo?,
    onNavigateBack: () -> Unit,
    onLaunchWorkApp: (String) -> Unit,
    onLaunchPersonalApp: (String) -> Unit,
    onOpenWorkAppInfo: (String) -> Unit,
    onRemoveWorkCopyOnly: (InstalledAppInfo) -> Unit
) {
    // The extended palette from the composition local supplies the cyan, success, warning and
    // danger colors used below; the remaining colors come from MaterialTheme.colorScheme.
    val extendedColors = LocalNexCloneColors.current
    // Plain remember, not rememberSaveable, so an open dialog survives recomposition but is lost
    // and reset to false if the composition is recreated, for example on a configuration change.
    var showRemoveConfirmation by remember { mutableStateOf(false) }

    // Horizontal centering here is what places the 680.dp-capped inner column in the middle of a
    // wide window.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("clone_details_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The top bar is emitted before the null check, so back navigation is available in both
        // the empty state and the full view.
        NexCloneTopBar(
            title = "Clone Instance Details",
            onNavigateBack = onNavigateBack
        )

        // Column is an inline function, so the return in this branch leaves CloneDetailsScreen
        // itself, not just the Column lambda. Because of that, the dialog code after the Column is
        // reached only when app is non-null, which is what its app!! uses depend on.
        if (app == null) {
            // fillMaxSize with Center places the empty-state card in the middle of the space left
            // below the top bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                EmptyStateCard(
                    icon = Icons.Filled.Work,
                    title = "Instance Not Found",
                    message = "This Work Profile application could not be found. Refresh My Clones to update."
                )
            }
            // Nothing else (including the dialog) is shown without an app
            return
        } else {
            // Modifier order matters here. widthIn caps the width before fillMaxSize, so a 1000.dp
            // window gives a 680.dp column with 160.dp on each side, while a 360.dp phone fills
            // all 360.dp. Padding comes after verticalScroll, so the insets scroll with the
            // content instead of shrinking the viewport.
            Column(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // High fidelity metadata header card
                NexCloneCard {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // isWorkProfile = true marks this icon with the work-profile accent. The
                        // header always describes the work instance, even when isInWorkProfile is
                        // false.
                        AppIconBox(
                            bitmap = app.icon,
                            appName = app.appName,
                            isWorkProfile = true,
                            size = 62.dp
                        )
                        Spacer(Modifier.width(16.dp))
                        // weight(1f) gives the text column whatever width remains after the 62.dp
                        // icon and the 16.dp spacer, so a long app name or package name wraps
                        // instead of pushing the row wider.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = app.appName,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.headlineMedium
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = app.packageName,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                            Spacer(Modifier.height(8.dp))
                            // The pill always reads as a Work Profile instance, whatever
                            // isInWorkProfile says; the version is taken from the same app object.
                            StatusPill(
                                text = "Work Profile Instance · v${app.versionName}",
                                color = extendedColors.cyanContainer,
                                contentColor = extendedColors.cyanAccent,
                                icon = Icons.Filled.Work
                            )
                        }
                    }
                }

                // Section for Work Copy
                NexCloneCard {
                    // SpaceBetween keeps the icon and title at the start of the row and pushes the
                    // status pill to the far edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Work, contentDescription = null, tint = extendedColors.cyanAccent)
                            Text(
                                text = "Work Profile Copy",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        // All three arguments branch on isInWorkProfile. True gives Active with
                        // the success colors, and false gives Not Present with the warning colors.
                        // The same flag also enables both buttons in this card and the removal
                        // button further down.
                        StatusPill(
                            text = if (app.isInWorkProfile) "Active" else "Not Present",
                            color = if (app.isInWorkProfile) extendedColors.successContainer else extendedColors.warningContainer,
                            contentColor = if (app.isInWorkProfile) extendedColors.success else extendedColors.warning
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Isolated storage, separate accounts, and independent notifications managed inside Android's Work Profile sandbox.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(14.dp))
                    // While isInWorkProfile is false the button is disabled, so onLaunchWorkApp
                    // cannot be triggered from here for an app with no work copy.
                    Button(
                        onClick = { onLaunchWorkApp(app.packageName) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("clone_details_launch_work_button"),
                        enabled = app.isInWorkProfile,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Launch Work Instance")
                    }
                    Spacer(Modifier.height(8.dp))
                    // Uses the same isInWorkProfile gate as the launch button and hands
                    // onOpenWorkAppInfo only the package name.
                    OutlinedButton(
                        onClick = { onOpenWorkAppInfo(app.packageName) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp),
                        enabled = app.isInWorkProfile,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("View Isolated Work App Details")
                    }
                }

                // Section for Personal Copy
                NexCloneCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Person, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Text(
                                text = "Original Personal Copy",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        // Only the text depends on isInPersonalProfile. The container and content
                        // colors are the primary pair in both states, unlike the work pill above.
                        StatusPill(
                            text = if (app.isInPersonalProfile) "Installed" else "Personal Only Absent",
                            color = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Your personal instance remains completely untouched and separate from Work Profile actions.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(14.dp))
                    // This button is gated only by isInPersonalProfile, independent of the work
                    // flag. So the personal copy can still be launched when the work copy is Not
                    // Present.
                    OutlinedButton(
                        onClick = { onLaunchPersonalApp(app.packageName) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("clone_details_launch_personal_button"),
                        enabled = app.isInPersonalProfile,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Launch Personal Instance")
                    }
                }

                // Cleanup & Lifecycle boundary card
                NexCloneCard(
                    borderColor = extendedColors.danger.copy(alpha = 0.45f),
                    containerColor = extendedColors.dangerContainer
                ) {
                    Text(
                        text = "Remove Work Profile Copy Only",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Opens Android's uninstall dialog scoped exclusively to the Work Profile user handle. Your original personal app and its data are never removed.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                    // Tapping this button does not call onRemoveWorkCopyOnly; it only sets
                    // showRemoveConfirmation, so removal always takes a second tap in the dialog.
                    // The button is disabled while isInWorkProfile is false, so the dialog cannot
                    // be opened from here for an app without a work copy.
                    Button(
                        onClick = { showRemoveConfirmation = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("clone_details_remove_work_only_button"),
                        enabled = app.isInWorkProfile,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = extendedColors.danger,
                            contentColor = MaterialTheme.colorScheme.onError
                        )
                    ) {
                        Text("Remove Engine Clone Only")
                    }
                }
                // Together with the 14.dp spacedBy gap before it and the 12.dp bottom padding,
                // this leaves 42.dp below the last card at the end of the scroll.
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // Confirmation Dialog
    if (showRemoveConfirmation) {
        // The dialog is emitted after the Column, so it draws over the whole screen, and it is
        // composed only while the flag is true. onDismissRequest, which fires on a back press or a
        // tap outside the dialog, only clears the flag.
        AlertDialog(
            onDismissRequest = { showRemoveConfirmation = false },
            title = { Text("Uninstall Work Profile copy?") },
            text = {
                Text("This requests Android to uninstall ONLY the Work Profile copy of ${app!!.appName}. Your personal profile app will remain intact.")
            },
            confirmButton = {
                Button(
                    onClick = {
                        showRemoveConfirmation = false
                        onRemoveWorkCopyOnly(app!!)
                    }
                ) {
                    // This is the only path that reaches onRemoveWorkCopyOnly. The flag is cleared
                    // before the callback runs, so the dialog closes on the next recomposition
                    // whatever the callback goes on to do.
                    Text("Confirm Uninstall")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirmation = false }) {
                    // Cancel behaves exactly like a dismiss request: it clears the flag and makes
                    // no callback.
                    Text("Cancel")
                }
            }
        )
    }
}
