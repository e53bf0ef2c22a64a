/*
 * Builds the app list screen entirely from caller-owned values. The query, filter, sort direction,
 * selection set and slot count all come in as parameters, and each user action goes out through a
 * callback, so nothing on screen changes until the caller passes new values. From top to bottom: a
 * top bar with remaining slots and the sort toggle, the search field, a scrollable row of filter
 * chips, a selection bar shown only while packages are selected, and then a loading, empty or list
 * body. Each list entry is an InstalledAppRow that gets lambdas already bound to its app and picks
 * Launch or Clone by profile.
 */
package com.example.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.AppFilter
import com.example.data.model.InstalledAppInfo
import com.example.ui.components.AppIconBox
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.components.StatusPill
import com.example.ui.theme.LocalNexCloneColors

/**
 * The Apps tab: launchable apps of both profiles, already searched, filtered and sorted by the
 * caller. Tap opens details; long press or the checkbox selects for a multi-app clone.
 */
@Composable
fun InstalledAppsScreen(
    installedApps: List<InstalledAppInfo>,
    isLoading: Boolean,
    searchQuery: String,
    filter: AppFilter,
    sortAscending: Boolean,
    selectedPackages: Set<String>,
    availableCloneSlots: Int,
    onSearchQueryChange: (String) -> Unit,
    onFilterChange: (AppFilter) -> Unit,
    onSortToggle: () -> Unit,
    onToggleSelection: (String) -> Unit,
    onClearSelection: () -> Unit,
    onMultiSelectClone: () -> Unit,
    onOpenAppDetails: (String) -> Unit,
    onCloneSingleApp: (InstalledAppInfo) -> Unit,
    onLaunchWorkProfileApp: (String) -> Unit
) {
    val colors = LocalNexCloneColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("installed_apps_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The slot label is singular only for exactly one: 1 gives "1 slot left", 0 gives "0 slots
        // left" and 3 gives "3 slots left". The number is shown as given, with no clamping.
        NexCloneTopBar(
            title = "Apps",
            actions = {
                StatusPill(
                    text = if (availableCloneSlots == 1) "1 slot left" else "$availableCloneSlots slots left",
                    color = colors.cyanContainer,
                    contentColor = colors.cyanAccent,
                    modifier = Modifier.testTag("installed_apps_available_slots")
                )
                TextButton(onClick = onSortToggle, modifier = Modifier.testTag("installed_apps_sort_button")) {
                    Icon(Icons.Filled.SortByAlpha, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    // The label names the current direction, not the one a tap switches to.
                    // onSortToggle only asks the caller to flip it.
                    Text(if (sortAscending) "A-Z" else "Z-A")
                }
            }
        )
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            // This is a controlled field. It shows searchQuery as given and sends each edit only
            // to onSearchQueryChange, so the text stays unchanged unless the caller stores the new
            // value and passes it back.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.fillMaxWidth().testTag("installed_apps_search_field"),
                placeholder = { Text("Search by name or package") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // The clear button exists only while the query is non-empty. It reuses
                        // onSearchQueryChange with an empty string rather than a separate
                        // callback.
                        IconButton(onClick = { onSearchQueryChange("") }, modifier = Modifier.testTag("installed_apps_search_clear")) {
                            Icon(Icons.Filled.Clear, contentDescription = "Clear search")
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // horizontalScroll keeps every filter chip reachable when their labels together are
            // wider than the screen.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // There is one chip per AppFilter entry, in declaration order, and the chip equal
                // to filter is drawn selected. Tapping the selected chip reports the same value
                // again rather than clearing the filter. The test tag uses the lowercased enum
                // name.
                AppFilter.entries.forEach { option ->
                    FilterChip(
                        selected = option == filter,
                        onClick = { onFilterChange(option) },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("filter_chip_${option.name.lowercase()}")
                    )
                }
            }
            // The selection bar appears only while at least one package is selected. The count is
            // the set's size, so each package is counted once.
            if (selectedPackages.isNotEmpty()) {
                NexCloneCard(
                    modifier = Modifier.padding(bottom = 8.dp).testTag("installed_apps_selection_bar"),
                    contentPadding = 10.dp,
                    containerColor = colors.cyanContainer
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "${selectedPackages.size} selected",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        TextButton(onClick = onClearSelection, modifier = Modifier.testTag("selection_clear_button")) {
                            Text("Clear")
                        }
                        // Clone Selected passes no arguments. The handler has to work from the
                        // caller's own selectedPackages.
                        Button(onClick = onMultiSelectClone, modifier = Modifier.testTag("selection_clone_button")) {
                            Text("Clone Selected")
                        }
                    }
                }
            }
            // The thin bar shows during every load, including a refresh over an existing list. The
            // full-screen spinner below appears only when nothing has loaded yet.
            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
            }
            when {
                // Branch order matters here. The loading check must come first, or an initial load
                // with an empty list would show No Apps Found.
                isLoading && installedApps.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize().testTag("installed_apps_loading"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text("Loading apps…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // This branch is reached when not loading and the list is empty, which also covers
                // a search or filter that excludes every app.
                installedApps.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyStateCard(
                            icon = Icons.Filled.Apps,
                            title = "No Apps Found",
                            message = "No launchable app matches this search or filter.",
                            modifier = Modifier.testTag("installed_apps_empty")
                        )
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.testTag("installed_apps_list"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // Keying by packageName keeps each row's identity across re-sorts and
                        // filter changes. LazyColumn requires keys to be unique, so a package name
                        // may appear at most once in installedApps.
                        items(installedApps, key = { it.packageName }) { app ->
                            InstalledAppRow(
                                app = app,
                                selected = app.packageName in selectedPackages,
                                onOpen = { onOpenAppDetails(app.packageName) },
                                onToggleSelection = { onToggleSelection(app.packageName) },
                                onClone = { onCloneSingleApp(app) },
                                onLaunchWork = { onLaunchWorkProfileApp(app.packageName) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One card per app. Every callback arrives already bound to this app's package name or object, so
 * the row never handles identifiers itself.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun InstalledAppRow(
    app: InstalledAppInfo,
    selected: Boolean,
    onOpen: () -> Unit,
    onToggleSelection: () -> Unit,
    onClone: () -> Unit,
    onLaunchWork: () -> Unit
) {
    val colors = LocalNexCloneColors.current
    // clip comes before combinedClickable so the press ripple stays inside the 14 dp corners,
    // matching cornerRadius. The border switches to the accent color while the row is selected.
    NexCloneCard(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(onClick = onOpen, onLongClick = onToggleSelection)
            .testTag("app_row_${app.packageName}"),
        cornerRadius = 14.dp,
        contentPadding = 10.dp,
        borderColor = if (selected) colors.cyanAccent else colors.cardBorder
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // onCheckedChange ignores the new value and simply toggles, so checked shows only what
            // selectedPackages says.
            Checkbox(
                checked = selected,
                onCheckedChange = { onToggleSelection() },
                modifier = Modifier.testTag("app_select_${app.packageName}")
            )
            AppIconBox(bitmap = app.icon, appName = app.appName, isWorkProfile = app.isInWorkProfile, size = 42.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column whatever width the checkbox, icon and button leave.
            // Long names and package names then ellipsize on one line instead of pushing the
            // button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = app.appName,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = app.packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The badge uses success colors when eligibility is actionable and warning
                    // colors otherwise. The same flag enables the Clone button below.
                    StatusPill(
                        text = app.eligibility.badgeLabel,
                        color = if (app.eligibility.isActionable) colors.successContainer else colors.warningContainer,
                        contentColor = if (app.eligibility.isActionable) colors.success else colors.warning,
                        modifier = Modifier.testTag("app_badge_${app.packageName}")
                    )
                    // No colors are passed here, so StatusPill's own defaults apply.
                    if (app.isSystemApp) StatusPill(text = "System")
                }
            }
            Spacer(Modifier.width(8.dp))
            // Work-profile rows offer Launch with no eligibility check. Other rows offer Clone,
            // disabled when eligibility is not actionable. A row with a disabled button can still
            // be opened and selected through the card's click handlers.
            if (app.isInWorkProfile) {
                OutlinedButton(
                    onClick = onLaunchWork,
                    modifier = Modifier.testTag("app_launch_work_${app.packageName}"),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) { Text("Launch") }
            } else {
                Button(
                    onClick = onClone,
                    enabled = app.eligibility.isActionable,
                    modifier = Modifier.testTag("app_clone_${app.packageName}"),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) { Text("Clone") }
            }
        }
    }
}
