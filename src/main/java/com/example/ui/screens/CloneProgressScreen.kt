/*
 * Renders one clone operation as a centered card that swaps its icon, title and message on the
 * CloneOperationState subtype, then picks its action buttons from that same state. The screen
 * keeps no state of its own. Every change arrives as a new state from the caller, and each button
 * only calls a callback, so what happens after Launch, Retry or Finish is decided by the caller.
 * StateHeader and StateText give the non-running states one layout and one test tag prefix.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.CloneOperationState
import com.example.ui.components.NexCloneCard
import com.example.ui.components.NexCloneTopBar
import com.example.ui.theme.LocalNexCloneColors

/** Shows the current clone operation: one view per CloneOperationState, with its actions. */
@Composable
fun CloneProgressScreen(
    state: CloneOperationState,
    onBack: () -> Unit,
    onFinish: () -> Unit,
    onLaunchCloneApp: (String) -> Unit,
    onRetry: () -> Unit
) {
    val colors = LocalNexCloneColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("clone_progress_screen"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NexCloneTopBar(title = "Clone Progress", onNavigateBack = onBack)
        // widthIn(max = 560.dp) comes before fillMaxSize, so the card area is capped on wide
        // screens and still fills a phone. The vertical scroll lets a long error message reach its
        // buttons on short screens. Because padding follows verticalScroll, it applies inside the
        // scrolled content.
        Box(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            NexCloneCard(contentPadding = 24.dp) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each branch yields its own test tag with the clone_progress_state_ prefix.
                    // Running tags its spinner directly and the others go through StateHeader, so
                    // Error, for example, gives clone_progress_state_error.
                    when (state) {
                        CloneOperationState.Idle -> {
                            StateHeader(Icons.Filled.HourglassEmpty, MaterialTheme.colorScheme.onSurfaceVariant, "No Clone in Progress", "idle")
                            StateText("Choose an app from the Apps tab to start a clone.")
                        }
                        is CloneOperationState.Running -> {
                            // Running has no header icon. Both the spinner and the linear bar are
                            // indeterminate, so progress shows only through stepMessage changing
                            // from one state to the next.
                            CircularProgressIndicator(modifier = Modifier.size(48.dp).testTag("clone_progress_state_running"))
                            Text("Cloning ${state.appName}", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                            StateText(state.stepMessage)
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        is CloneOperationState.PlayStoreHandoff -> {
                            StateHeader(Icons.Filled.Shop, colors.cyanAccent, "Finish in Google Play", "handoff")
                            StateText(state.detailMessage)
                        }
                        is CloneOperationState.Completed -> {
                            StateHeader(Icons.Filled.CheckCircle, colors.success, "${state.appName} Is Ready", "completed")
                            StateText(state.detailMessage)
                        }
                        is CloneOperationState.Error -> {
                            StateHeader(Icons.Filled.ErrorOutline, colors.danger, state.errorTitle, "error")
                            StateText(state.errorMessage)
                        }
                    }
                    // Buttons follow the state. Completed gets Launch and Finish, Error and
                    // PlayStoreHandoff get Retry and Finish, Idle gets only Finish, and Running
                    // gets none. While running, the top bar's back action is the only control that
                    // leaves.
                    Spacer(Modifier.height(4.dp))
                    if (state is CloneOperationState.Completed) {
                        // The smart cast on the state parameter lets the click lambda read
                        // packageName and pass it to onLaunchCloneApp.
                        Button(
                            onClick = { onLaunchCloneApp(state.packageName) },
                            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("clone_progress_launch_button"),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Launch Work Copy") }
                    }
                    if (state is CloneOperationState.Error || state is CloneOperationState.PlayStoreHandoff) {
                        Button(
                            onClick = onRetry,
                            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("clone_progress_retry_button"),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Retry") }
                    }
                    if (state !is CloneOperationState.Running) {
                        OutlinedButton(
                            onClick = onFinish,
                            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("clone_progress_finish_button"),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Finish") }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 48 dp tinted icon above a centered title. The icon has a null contentDescription because
 * the title beside it carries the meaning, and tagSuffix completes the clone_progress_state_ test
 * tag.
 */
@Composable
private fun StateHeader(icon: ImageVector, tint: Color, title: String, tagSuffix: String) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        tint = tint,
        modifier = Modifier.size(48.dp).testTag("clone_progress_state_$tagSuffix")
    )
    Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
}

/**
 * Secondary centered body text, used by each state for its detail, step or error message.
 */
@Composable
private fun StateText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
}
