/*
 * Shows the apps that have copies in the Android work profile, and turns user actions on them into
 * callbacks for refresh, details, launch, removing the work copy and navigation. MyClonesScreen
 * holds no data of its own. The caller passes in the app list and the profile status, and the
 * screen picks one of three bodies: a setup prompt, an empty-state card, or a lazy list of cards.
 * Each row is drawn by SimpleCloneCard, which gets per-app closures over the package name or the
 * app itself. The only local state is each card's overflow-menu flag. Test tags include package
 * names so UI tests can target single rows.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.InstalledAppInfo
import com.example.data.model.WorkProfileStatus
import com.example.ui.components.AppIconBox
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.theme.LocalNexCloneColors

/**
 * The screen never loads or changes data itself, so after onRefresh or onRemoveWorkCopyOnly the
 * caller must pass a new workProfileApps or profileStatus for anything on screen to change.
 */
@Composable
fun MyClonesScreen(
    workProfileApps: List<InstalledAppInfo>,
    profileStatus: WorkProfileStatus,
    onRefresh: () -> Unit,
    onOpenCloneDetails: (String) -> Unit,
    onLaunchWorkApp: (String) -> Unit,
    onRemoveWorkCopyOnly: (InstalledAppInfo) -> Unit,
    onNavigateToInstalledApps: () -> Unit,
    onNavigateToWorkProfileSetup: () -> Unit
) {
    // Horizontal centering keeps the width-capped Box below in the middle of wide windows, while
    // the top bar still spans the full width.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("my_clones_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NexCloneTopBar(
            title = "My Clones",
            actions = {
                IconButton(
                    onClick = onRefresh,
                    modifier = Modifier.testTag("my_clones_refresh_button")
                ) {
                    Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh")
                }
            }
        )

        // widthIn comes before fillMaxSize, so the width is filled only up to 680dp. In a 1000dp
        // window the box is 680dp wide and centered. On a 360dp phone it is 360dp, leaving 328dp
        // for content after the 16dp side padding.
        Box(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            // Without a work profile there is nothing to list, so setup is offered first
            when {
                // This branch is checked first, so with no active profile the setup card shows
                // even when workProfileApps is not empty.
                !profileStatus.hasActiveWorkProfile -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyStateCard(
                            icon = Icons.Default.Work,
                            title = "Work Profile Not Set Up",
                            message = "Set up Android Work Profile to run isolated secondary apps.",
                            action = {
                                Button(
                                    onClick = onNavigateToWorkProfileSetup,
                                    modifier = Modifier.testTag("my_clones_setup_profile_button"),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Text("Set Up Work Profile")
                                }
                            }
                        )
                    }
                }

                // Reached only when a work profile is active, so this message points to the Apps
                // tab rather than to setup.
                workProfileApps.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyStateCard(
                            icon = Icons.Default.Work,
                            title = "No Cloned Apps Yet",
                            message = "Choose an app from the Apps tab to create your first Work Profile copy.",
                            action = {
                                Button(
                                    onClick = onNavigateToInstalledApps,
                                    modifier = Modifier.testTag("my_clones_browse_apps_button"),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Text("Browse Apps")
                                }
                            }
                        )
                    }
                }

                else -> {
                    // The top and bottom content padding scrolls with the items, so the first card
                    // clears the top bar and the last card is not flush with the screen edge.
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)
                    ) {
                        // Keying by packageName keeps each card's remembered menu state with its
                        // app when the list reorders. LazyColumn throws on duplicate keys, so
                        // package names must be unique in the list. Tapping the card body and
                        // choosing View Details both call onOpenCloneDetails with the same package
                        // name.
                        items(workProfileApps, key = { it.packageName }) { app ->
                            SimpleCloneCard(
                                app = app,
                                onClick = { onOpenCloneDetails(app.packageName) },
                                onLaunch = { onLaunchWorkApp(app.packageName) },
                                onViewDetails = { onOpenCloneDetails(app.packageName) },
                                onRemoveWorkOnly = { onRemoveWorkCopyOnly(app) },
                                onRefresh = onRefresh
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one row: icon, name, a fixed "Work Profile" label, a Launch button and an overflow menu.
 * Each menu entry closes the menu, then calls the matching callback.
 */
@Composable
private fun SimpleCloneCard(
    app: InstalledAppInfo,
    onClick: () -> Unit,
    onLaunch: () -> Unit,
    onViewDetails: () -> Unit,
    onRemoveWorkOnly: () -> Unit,
    onRefresh: () -> Unit
) {
    val semanticColors = LocalNexCloneColors.current
    // The menu flag is remembered per list item without saving, so it goes back to false if the
    // item scrolls out of composition or the screen is recreated.
    var menuExpanded by remember { mutableStateOf(false) }

    NexCloneCard(
        modifier = Modifier.testTag("my_clone_card_${app.packageName}"),
        onClick = onClick,
        cornerRadius = 12.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // isWorkProfile is fixed to true because every row on this screen comes from
            // workProfileApps.
            AppIconBox(
                bitmap = app.icon,
                appName = app.appName,
                isWorkProfile = true,
                size = 44.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The weight gives the text column whatever width the icon, spacers, Launch button and
            // menu button leave. A long name is then cut to one line with an ellipsis instead of
            // pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = app.appName,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The label is constant rather than read from the app, so it reads the same on
                // every card.
                Text(
                    text = "Work Profile",
                    style = MaterialTheme.typography.bodySmall,
                    color = semanticColors.cyanAccent
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The button handles its own tap, so pressing Launch calls onLaunch and does not also
            // fire the card's onClick that opens details.
            Button(
                onClick = onLaunch,
                modifier = Modifier.testTag("my_clone_launch_${app.packageName}"),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text("Launch")
            }
            // Overflow menu; each entry closes the menu before running its action
            Box {
                // This only opens the menu. Closing happens on an item choice or through
                // onDismissRequest below.
                IconButton(
                    onClick = { menuExpanded = true },
                    modifier = Modifier.testTag("my_clone_overflow_${app.packageName}")
                ) {
                    Icon(imageVector = Icons.Default.MoreVert, contentDescription = "More options")
                }
                // onDismissRequest fires on an outside tap or back press. Without resetting the
                // flag there, the menu would reopen on the next recomposition.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("View Details") },
                        onClick = {
                            menuExpanded = false
                            onViewDetails()
                        },
                        leadingIcon = {
                            Icon(imageVector = Icons.Default.Info, contentDescription = null)
                        }
                    )
                    // The app is removed without any confirmation here. Any confirmation step is
                    // up to whatever onRemoveWorkCopyOnly does with the app.
                    DropdownMenuItem(
                        text = { Text("Remove Work Copy Only", color = semanticColors.danger) },
                        onClick = {
                            menuExpanded = false
                            onRemoveWorkOnly()
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Default.DeleteOutline,
                                contentDescription = null,
                                tint = semanticColors.danger
                            )
                        }
                    )
                    // This calls the same onRefresh as the top-bar button. It refreshes the whole
                    // screen, not just this card.
                    DropdownMenuItem(
                        text = { Text("Refresh") },
                        onClick = {
                            menuExpanded = false
                            onRefresh()
                        },
                        leadingIcon = {
                            Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
                        }
                    )
                }
            }
        }
    }
}
