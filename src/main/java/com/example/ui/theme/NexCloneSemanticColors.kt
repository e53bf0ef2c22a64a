/*
 * Bundles ten color roles into one immutable value: card border and surface, a cyan accent, and
 * foreground/container pairs for status.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class it gets value equality and copy, so one role can be replaced without restating
 * the other nine.
 */
data class NexCloneSemanticColors(
    val cardBorder: Color,
    val cardSurface: Color,
    val cyanAccent: Color,
    val cyanContainer: Color,
    val success: Color,
    val successContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val danger: Color,
    val dangerContainer: Color
)
