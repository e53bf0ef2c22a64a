/*
 * Renders a work profile setup screen from one WorkProfileStatus snapshot; it keeps no state of
 * its own and hands every action back to the caller through its five callbacks. The top bar offers
 * back navigation and a refresh icon that only calls onRefreshStatus, so what is shown changes
 * only when the caller recomposes with a new status. Below it, a scrolling column holds a summary
 * card whose single primary button depends on hasActiveWorkProfile, a Device Check card of
 * pass/warning rows drawn by CompactDiagnosticRow, and the OEM guidance text. Both composables
 * take their success and warning colours from LocalNexCloneColors.
 */
package com.example.ui.screens

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.WorkProfileStatus
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.components.StatusPill
import com.example.ui.theme.LocalNexCloneColors

@Composable
fun WorkProfileSetupScreen(
    profileStatus: WorkProfileStatus,
    onNavigateBack: () -> Unit,
    onStartProvisioning: () -> Unit,
    onRefreshStatus: () -> Unit,
    onOpenInstalledApps: () -> Unit
) {
    // Read once here and reused for the pill colours and the divider colour in both cards.
    val semantic = LocalNexCloneColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("work_profile_setup_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The refresh action is passed as a top bar action; tapping it calls onRefreshStatus and
        // nothing else.
        NexCloneTopBar(
            title = "Work Profile",
            onNavigateBack = onNavigateBack,
            actions = {
                IconButton(
                    onClick = onRefreshStatus,
                    modifier = Modifier.testTag("work_profile_refresh_button")
                ) {
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = "Refresh managed profile status",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        )

        // The max width of 640.dp caps the content on wide screens, and the outer column's
        // CenterHorizontally keeps it centred. Because padding comes after verticalScroll, the
        // padding lies inside the scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            NexCloneCard(elevation = 18.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title all width the pill does not need, so a long title
                    // wraps instead of pushing the pill out of the row.
                    Text(
                        text = profileStatus.summaryTitle,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Text and both colours come from the same flag: true gives "ACTIVE" on
                    // successContainer with success content, false gives "INACTIVE" on
                    // warningContainer with warning content.
                    StatusPill(
                        text = if (profileStatus.hasActiveWorkProfile) "ACTIVE" else "INACTIVE",
                        color = if (profileStatus.hasActiveWorkProfile) {
                            semantic.successContainer
                        } else {
                            semantic.warningContainer
                        },
                        contentColor = if (profileStatus.hasActiveWorkProfile) {
                            semantic.success
                        } else {
                            semantic.warning
                        }
                    )
                }

                Spacer(Modifier.height(8.dp))
                Text(
                    text = profileStatus.diagnosticMessage,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(Modifier.height(14.dp))
                // Only one of the two buttons is composed. With an active profile the user can go
                // to the installed apps list; otherwise the setup button is shown.
                if (profileStatus.hasActiveWorkProfile) {
                    Button(
                        onClick = onOpenInstalledApps,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("work_profile_browse_apps_button"),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text("Browse Installed Apps", fontWeight = FontWeight.Bold)
                    }
                } else {
                    // This button stays visible but is disabled whenever canStartProvisioning is
                    // false, so with no active profile and provisioning not possible the user sees
                    // a greyed "Set Up Clone Profile".
                    Button(
                        onClick = onStartProvisioning,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("start_work_profile_setup_button"),
                        enabled = profileStatus.canStartProvisioning,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text("Set Up Clone Profile", fontWeight = FontWeight.Bold)
                    }
                }
            }

            NexCloneCard(elevation = 16.dp) {
                Text(
                    text = "Device Check",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(10.dp))
                CompactDiagnosticRow(
                    label = "Managed Users Support",
                    passed = profileStatus.isManagedUsersSupported,
                    value = if (profileStatus.isManagedUsersSupported) "Yes" else "No"
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = semantic.cardBorder
                )
                // A false flag shows the combined label "Blocked / Active", because this flag
                // alone does not tell those two cases apart.
                CompactDiagnosticRow(
                    label = "Provisioning Allowed",
                    passed = profileStatus.isProvisioningAllowed,
                    value = if (profileStatus.isProvisioningAllowed) "Allowed" else "Blocked / Active"
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = semantic.cardBorder
                )
                // Passes only at two or more; a count of 1 shows "1" with the warning icon, and a
                // count of 2 shows "2" with the check icon.
                CompactDiagnosticRow(
                    label = "OS Profiles Detected",
                    passed = profileStatus.detectedProfileCount >= 2,
                    value = profileStatus.detectedProfileCount.toString()
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = semantic.cardBorder
                )
                // passed is fixed to true, so this row always shows the check icon. Its value
                // joins the manufacturer string and SDK level, for example "… · API 34".
                CompactDiagnosticRow(
                    label = "Device",
                    passed = true,
                    value = "${Build.MANUFACTURER} · API ${Build.VERSION.SDK_INT}"
                )
            }

            // Shown below the cards for any status, whatever the flags; its content comes entirely
            // from the caller's status.
            Text(
                text = profileStatus.oemGuidance,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // Adds 12.dp at the end of the scrolled content on top of the 12.dp vertical padding,
            // so the last text does not sit at the bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Lays out one Device Check line with an icon and label on the left and the value on the right,
 * pushed apart by SpaceBetween. The passed flag picks the icon and its tint only; the value text
 * is shown exactly as given.
 */
@Composable
private fun CompactDiagnosticRow(
    label: String,
    passed: Boolean,
    value: String
) {
    val semantic = LocalNexCloneColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // passed true gives CheckCircle in the success colour, and false gives ErrorOutline in
            // the warning colour. contentDescription is null, so accessibility services skip the
            // icon and the state is read from the label and value text.
            Icon(
                imageVector = if (passed) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (passed) semantic.success else semantic.warning
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
