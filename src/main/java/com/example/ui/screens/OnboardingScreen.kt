/*
 * Shows a static first-run explanation: a brand header, four cards (the work-profile copy, the
 * free slot, ad-unlocked slots and the premium limit) and a single button. Nothing here reads app
 * state, and every number in the text is a literal. Get Started only calls onCompleted, so
 * navigation and any record that onboarding finished are left to the caller.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.NexCloneBrandMark
import com.example.ui.components.NexCloneCard
import com.example.ui.theme.LocalNexCloneColors

/** First-run explanation of what NexClone does and how clone slots work. */
@Composable
fun OnboardingScreen(onCompleted: () -> Unit) {
    // TopCenter together with widthIn(max = 640.dp) on the column centers a capped-width column on
    // wide screens. On phones, fillMaxSize takes the full width.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("onboarding_screen"),
        contentAlignment = Alignment.TopCenter
    ) {
        // verticalScroll lets the cards and the button scroll on short screens. The padding
        // follows the scroll modifier, so it applies inside the scrolled content and also pads the
        // bottom of the last item.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NexCloneBrandMark(size = 48.dp)
                // Inside a Row, size(12.dp) works as a 12 dp horizontal gap. Its height stays
                // below the 48 dp brand mark, so it does not change the row's height.
                Spacer(Modifier.size(12.dp))
                Column {
                    Text(
                        text = "Welcome to NexClone",
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Text(
                        text = "One Phone. Multiple Worlds.",
                        style = MaterialTheme.typography.bodySmall,
                        color = LocalNexCloneColors.current.cyanAccent
                    )
                }
            }
            OnboardingPoint(
                icon = Icons.Filled.Work,
                title = "A second copy in your Work Profile",
                text = "NexClone installs a separate copy of an app inside an Android Work Profile, using only Android's official APIs. Each copy keeps its own accounts, storage and notifications."
            )
            OnboardingPoint(
                icon = Icons.Filled.ConfirmationNumber,
                title = "One free clone slot",
                text = "Every clone uses a slot. Your first slot is free."
            )
            OnboardingPoint(
                icon = Icons.Filled.PlayCircle,
                title = "More slots by a rewarded ad",
                text = "Watch a short rewarded ad to unlock one more slot whenever you need it."
            )
            // The 25 here is a fixed string, unlike PremiumScreen, which reads the count from
            // maxCloneSlots. If the limit changes, this text must be edited by hand.
            OnboardingPoint(
                icon = Icons.Filled.WorkspacePremium,
                title = "Premium: up to 25 clones",
                text = "A Premium subscription raises the limit to 25 slots and removes ads."
            )
            Spacer(Modifier.height(4.dp))
            // This is the screen's only control. Its full width and 52 dp height make it the
            // single way forward, through onCompleted.
            Button(
                onClick = onCompleted,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("onboarding_get_started_button"),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("Get Started", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws one explanation card: a 40 dp circular badge in the accent container color holding the
 * icon, then a title over body text.
 */
@Composable
private fun OnboardingPoint(icon: ImageVector, title: String, text: String) {
    val colors = LocalNexCloneColors.current
    NexCloneCard {
        // Alignment.Top keeps the badge level with the title when the body text wraps to several
        // lines.
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(colors.cyanContainer),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null because the title beside the badge already states the
                // point.
                Icon(imageVector = icon, contentDescription = null, tint = colors.cyanAccent)
            }
            Spacer(Modifier.size(12.dp))
            Column {
                Text(text = title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(4.dp))
                Text(text = text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
