/*
 * Renders the home dashboard as a stateless Compose screen: every value it shows comes in as a
 * parameter, and every tap goes back out through a callback, so the caller owns all state and
 * navigation. A single width-capped LazyColumn stacks these parts in a fixed order: a header, a
 * work-profile status card with three tappable counters, two quick-action buttons, and a "My
 * Clones" section. That section shows either an empty-state card or up to six clone rows, followed
 * by a bottom spacer. Many branches switch on profileStatus.hasActiveWorkProfile and
 * entitlement.isPremium, which decide text, colours, icons, test tags and which callback fires.
 * The private InlineMetric helper draws each of the three counters inside the status card.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.InstalledAppInfo
import com.example.data.model.PremiumEntitlement
import com.example.data.model.RewardLedgerState
import com.example.data.model.WorkProfileStatus
import com.example.ui.components.AppInitialIcon
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.NexCloneBrandMark
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneListItem
import com.example.ui.components.SectionHeader
import com.example.ui.components.StatusPill
import com.example.ui.theme.LocalNexCloneColors

/**
 * Builds the whole dashboard from its inputs on each recomposition and keeps no remembered state
 * of its own. The callbacks that take a String all receive an InstalledAppInfo.packageName:
 * onOpenCloneDetails fires when a clone row is tapped, and onLaunchWorkApp fires from that row's
 * arrow button.
 */
@Composable
fun HomeDashboardScreen(
    profileStatus: WorkProfileStatus,
    installedAppsCount: Int,
    workProfileApps: List<InstalledAppInfo>,
    ledgerState: RewardLedgerState,
    entitlement: PremiumEntitlement,
    onRefresh: () -> Unit,
    onNavigateToInstalledApps: () -> Unit,
    onNavigateToMyClones: () -> Unit,
    onNavigateToWorkProfileSetup: () -> Unit,
    onNavigateToPremium: () -> Unit,
    onNavigateToRewardHistory: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onOpenCloneDetails: (String) -> Unit,
    onLaunchWorkApp: (String) -> Unit
) {
    // The app's extra colour set is read once from the composition local and then captured by the
    // item lambdas below, instead of each lambda reading it again.
    val nexCloneColors = LocalNexCloneColors.current
    // The slot count comes from the ledger together with the premium flag and the entitlement's
    // slot cap, and it is recomputed on every recomposition. It is used only by the "Slots Left"
    // counter, which prints the Int exactly as returned.
    val availableSlots = ledgerState.availableSlots(entitlement.isPremium, entitlement.maxCloneSlots)

    // TopCenter alignment keeps the width-capped list at the top of the screen, and centred
    // horizontally when the screen is wider than 680dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("home_dashboard_screen"),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn comes before fillMaxSize, so the list fills the width but never grows past
        // 680dp. On a phone it spans the full width minus the 18dp side padding. spacedBy(16.dp)
        // puts a 16dp gap between every pair of items, including before the final spacer.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)
        ) {
            // 1. App Header
            item {
                // SpaceBetween pushes the brand group to the left edge and the tier badge and
                // buttons to the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The brand mark and the fixed title form the left-hand group.
                        NexCloneBrandMark(38.dp)
                        Text(
                            text = "NexClone",
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onBackground
                        )
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The badge reads "PRO" only when the entitlement is premium; any other
                        // entitlement shows "FREE".
                        val tierName = if (entitlement.isPremium) "PRO" else "FREE"
                        // clip is applied before clickable, so the touch ripple is bounded by the
                        // pill shape; the 999dp radius rounds any realistic pill height fully. A
                        // tap opens the premium screen in either tier. Premium uses the cyan pair,
                        // and free uses the theme's primary container pair.
                        StatusPill(
                            text = tierName,
                            color = if (entitlement.isPremium) nexCloneColors.cyanContainer else MaterialTheme.colorScheme.primaryContainer,
                            contentColor = if (entitlement.isPremium) nexCloneColors.cyanAccent else MaterialTheme.colorScheme.onPrimaryContainer,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .clickable(onClick = onNavigateToPremium)
                                .testTag("dashboard_tier_badge")
                        )

                        // Refresh only invokes the callback; the numbers on screen change only
                        // when the caller recomposes this screen with new arguments.
                        IconButton(
                            onClick = onRefresh,
                            modifier = Modifier.testTag("dashboard_refresh_button")
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Refresh,
                                contentDescription = "Refresh Status",
                                modifier = Modifier.size(20.dp)
                            )
                        }

                        // Settings is reachable only from this header button.
                        IconButton(
                            onClick = onNavigateToSettings,
                            modifier = Modifier.testTag("dashboard_settings_button")
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Settings,
                                contentDescription = "Settings",
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                }
            }

            // 2. Work Profile Health & Quick Actions Card
            item {
                // The card has two halves split by a divider: status with a call-to-action on top,
                // and the three counters below.
                NexCloneCard(
                    contentPadding = 18.dp
                ) {
                    // Top Section of the Card: Health + call to action
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets this group take whatever width the call-to-action button
                        // leaves. Because weighted children are measured after unweighted ones, a
                        // long summary ellipsizes instead of pushing the button off the card.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // A 10dp dot turns success-coloured when a work profile is active and
                            // warning-coloured otherwise.
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(if (profileStatus.hasActiveWorkProfile) nexCloneColors.success else nexCloneColors.warning)
                            )
                            Column {
                                // This headline is derived from the boolean alone, while the line
                                // below shows the model's own summaryTitle.
                                Text(
                                    text = if (profileStatus.hasActiveWorkProfile) "Work Profile Active" else "Work Profile Inactive",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                // The summary is held to one line with an ellipsis so the card
                                // height stays fixed whatever text the status model provides.
                                Text(
                                    text = profileStatus.summaryTitle,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }

                        // Compact Call to Action Button
                        Button(
                            onClick = if (profileStatus.hasActiveWorkProfile) onNavigateToInstalledApps else onNavigateToWorkProfileSetup,
                            modifier = Modifier.testTag(if (profileStatus.hasActiveWorkProfile) "quick_action_clone_apps" else "dashboard_setup_profile_cta"),
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)
                        ) {
                            // The enclosing button does different things by state. With an active
                            // profile it opens the installed-app list with an Add icon, the label
                            // "Clone" and the tag "quick_action_clone_apps". Without one it opens
                            // profile setup with a Shield icon, the label "Set Up" and the tag
                            // "dashboard_setup_profile_cta". UI tests must therefore look up the
                            // tag that matches the state.
                            Icon(
                                imageVector = if (profileStatus.hasActiveWorkProfile) Icons.Filled.Add else Icons.Filled.Shield,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(if (profileStatus.hasActiveWorkProfile) "Clone" else "Set Up")
                        }
                    }

                    // The divider's 16dp vertical padding supplies the gap between the two halves
                    // of the card, since the card content has no spacedBy arrangement.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = nexCloneColors.cardBorder
                    )

                    // Bottom Section of the Card: Inline Stats -> Installed | Work Apps | Slots
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each counter gets weight(1f), so the three split the row into equal
                        // thirds. No free space is left for SpaceEvenly to distribute. Tapping
                        // this one opens the installed-app list.
                        InlineMetric(
                            value = installedAppsCount.toString(),
                            label = "Apps",
                            onClick = onNavigateToInstalledApps,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("stat_installed_apps")
                        )
                        // This counts the whole workProfileApps list, not the six rows shown
                        // below. With nine clones it reads 9 while the section lists six.
                        InlineMetric(
                            value = workProfileApps.size.toString(),
                            label = "Cloned",
                            onClick = onNavigateToMyClones,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("stat_work_apps")
                        )
                        // accent = true paints this number cyan to set it apart. Tapping it opens
                        // the reward history rather than the premium screen.
                        InlineMetric(
                            value = availableSlots.toString(),
                            label = "Slots Left",
                            onClick = onNavigateToRewardHistory,
                            accent = true,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("stat_available_slots")
                        )
                    }
                }
            }

            // 3. Quick Actions: Work Profile setup | Premium
            item {
                // The two outlined buttons share the row equally through weight(1f) and a fixed
                // 48dp height, so they line up even when one label is ellipsized.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Unlike the card's call-to-action, this button goes to work-profile setup in
                    // every state, including when a profile is already active.
                    OutlinedButton(
                        onClick = onNavigateToWorkProfileSetup,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("quick_action_work_profile"),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Work,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Work Profile",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // This button opens the premium screen for both tiers; only its label changes
                    // with the entitlement.
                    OutlinedButton(
                        onClick = onNavigateToPremium,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("quick_action_premium"),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.WorkspacePremium,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (entitlement.isPremium) "Pro Active" else "Premium",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // 4. Clones Section Header
            item {
                // When the list is empty, actionLabel is null and no "See All" label is passed.
                // When the list has entries, that action and the "Cloned" counter both lead to
                // onNavigateToMyClones.
                SectionHeader(
                    title = "My Clones",
                    actionLabel = if (workProfileApps.isNotEmpty()) "See All" else null,
                    onActionClick = onNavigateToMyClones
                )
            }

            // 5. My Clones List (at most 6 entries)
            if (workProfileApps.isEmpty()) {
                // An empty list produces one item holding the empty-state card instead of any
                // rows.
                item {
                    // The message and the button both follow the profile state. With an active
                    // profile the user is sent to browse apps; without one, to set up the work
                    // profile first.
                    EmptyStateCard(
                        title = "No Cloned Apps Yet",
                        message = if (profileStatus.hasActiveWorkProfile) "Pick any eligible app to install a separate Work Profile copy." else "Set up Android Work Profile to run isolated secondary apps.",
                        icon = Icons.Filled.Work,
                        action = {
                            FilledTonalButton(
                                onClick = if (profileStatus.hasActiveWorkProfile) onNavigateToInstalledApps else onNavigateToWorkProfileSetup,
                                modifier = Modifier.testTag("dashboard_empty_cta"),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                // The button label mirrors the message above: "Browse Apps" when a
                                // profile is active, "Set Up Work Profile" otherwise.
                                Text(if (profileStatus.hasActiveWorkProfile) "Browse Apps" else "Set Up Work Profile")
                            }
                        }
                    )
                }
            } else {
                // take(6) keeps the first six apps in the order the caller supplied. packageName
                // is the item key, so a row keeps its identity across updates. LazyColumn requires
                // unique keys, so two entries with the same packageName in those six break the
                // list.
                items(workProfileApps.take(6), key = { it.packageName }) { app ->
                    val workLetterColors = listOf(
                        nexCloneColors.cyanAccent,
                        nexCloneColors.danger,
                        nexCloneColors.success,
                        nexCloneColors.warning
                    )
                    
                    // The icon background is chosen as appName.length modulo the four colours. For
                    // example, "Chrome" has 6 letters, 6 % 4 = 2, so it gets success. An empty
                    // name gives index 0, which is cyan. The colour list is rebuilt for every row
                    // on each recomposition.
                    NexCloneListItem(
                        testTag = "work_app_item_${app.packageName}",
                        onClick = { onOpenCloneDetails(app.packageName) },
                        leading = {
                            AppInitialIcon(
                                appName = app.appName,
                                colorSeedKey = app.packageName,
                                modifier = Modifier.size(40.dp),
                                backgroundColorOverride = workLetterColors[app.appName.length % workLetterColors.size]
                            )
                        },
                        title = app.appName,
                        subtitle = app.packageName,
                        trailing = {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Every listed clone shows the same "Ready" pill, because the row
                                // reads no per-app status.
                                StatusPill(
                                    text = "Ready",
                                    color = nexCloneColors.successContainer,
                                    contentColor = nexCloneColors.success
                                )
                                // The 32dp arrow button launches the clone, while a tap elsewhere
                                // on the row opens its details. The button's test tag embeds the
                                // package name so each row's button can be found separately.
                                IconButton(
                                    onClick = { onLaunchWorkApp(app.packageName) },
                                    modifier = Modifier
                                        .size(32.dp)
                                        .testTag("work_app_launch_${app.packageName}")
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.ArrowForward,
                                        contentDescription = "Launch Clone",
                                        tint = nexCloneColors.cyanAccent,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                            }
                        }
                    )
                }
            }

            // 6. Bottom spacing
            item {
                // This 8dp spacer comes after the list's 16dp item gap and adds to the 16dp bottom
                // content padding, leaving extra room below the last row.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Draws one counter as a large value over a small label, stacked in a clickable column. The
 * caller's modifier comes first in the chain, so its weight and test tag apply to the whole cell.
 * clip comes before clickable, so the ripple has 12dp rounded corners. padding comes after
 * clickable, so the 6dp vertical padding sits inside the touch area.
 */
@Composable
private fun InlineMetric(
    value: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Boolean = false
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The value is shown as the given string, in bold headlineMedium. It is cyan from the
        // composition-local colours only when accent is true, and uses the theme's onSurface
        // colour otherwise.
        Text(
            text = value,
            style = MaterialTheme.typography.headlineMedium,
            color = if (accent) LocalNexCloneColors.current.cyanAccent else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold
        )
        // The 2dp spacer keeps the label tight under the large number.
        Spacer(modifier = Modifier.height(2.dp))
        // The label uses the muted onSurfaceVariant colour so the number stays the focus of the
        // cell.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
