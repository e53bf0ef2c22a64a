/*
 * Shows a static brand layout with a spinner while a coroutine waits 1200 ms, then calls
 * onContinue with onboardingCompleted. Both inputs are read through rememberUpdatedState, so
 * values that change during the wait are the ones used.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.components.NexCloneBrandMark
import com.example.ui.theme.LocalNexCloneColors
import kotlinx.coroutines.delay

/** Brand screen shown at every start; after a short pause it hands onboardingCompleted to onContinue. */
@Composable
fun SplashScreen(
    onboardingCompleted: Boolean,
    onContinue: (Boolean) -> Unit
) {
    // The latest values are read when the delay ends, so a settings load during the pause counts.
    val completed by rememberUpdatedState(onboardingCompleted)
    // The latest onContinue lambda is called as well, so a caller that recomposes with a new
    // lambda is not bypassed.
    val continueTo by rememberUpdatedState(onContinue)
    // Keyed on Unit, so the timer starts once each time the screen enters composition and
    // recompositions do not restart it. If the screen leaves composition before 1200 ms, the
    // coroutine is cancelled and onContinue is never called.
    LaunchedEffect(Unit) {
        delay(1200)
        continueTo(completed)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("splash_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        NexCloneBrandMark(size = 96.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            text = "NexClone",
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.onBackground
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "One Phone. Multiple Worlds.",
            style = MaterialTheme.typography.bodyMedium,
            color = LocalNexCloneColors.current.cyanAccent
        )
        Spacer(Modifier.height(32.dp))
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}
