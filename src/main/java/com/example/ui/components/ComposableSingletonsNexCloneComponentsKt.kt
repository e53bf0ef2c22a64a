/*
 * Holds three composable lambdas in fields so every reader gets the same lambda instance: the app
 * logo image, an empty slot, and a back-arrow icon.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.example.R

internal object ComposableSingletonsNexCloneComponentsKt {
    @JvmField
    internal var brandLogo: @Composable () -> Unit = @Composable {
        // ContentScale.Crop fills the given bounds while keeping the logo's aspect ratio, trimming
        // whatever spills over the edges.
        Image(
            painter = painterResource(R.drawable.nexclone_logo),
            contentDescription = "NexClone logo",
            contentScale = ContentScale.Crop,
        )
    }

    /**
     * Draws nothing; it fits a composable slot that must be filled but should stay blank.
     */
    @JvmField
    internal var emptyContent: @Composable () -> Unit = @Composable {}

    @JvmField
    internal var backArrowIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Navigate back",
        )
    }
}
