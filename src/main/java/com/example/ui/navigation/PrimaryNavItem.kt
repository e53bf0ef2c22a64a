package com.example.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/** One destination of the bottom bar and the navigation rail. */
data class PrimaryNavItem(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
)
