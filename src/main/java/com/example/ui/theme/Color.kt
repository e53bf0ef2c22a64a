/*
 * Declares fixed theme colors as top-level constants. The groups are a navy, blue and cyan
 * palette, light-mode ink and surfaces, and success, warning and error tones. The file holds plain
 * values with no logic and no shared state, so no call order matters.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Navy, blue and cyan palette
val NavyBackground = Color(0xFF070D19)
val NavySurface = Color(0xFF0F182B)
val NavyCardContainer = Color(0xFF14213B)
val NavyCardElevated = Color(0xFF1A2948)
val NavyBorder = Color(0xFF1E293B)
val ElectricBlue = Color(0xFF2563EB)
val ElectricBlueBright = Color(0xFF3B82F6)
val ElectricBlueContainerDark = Color(0xFF172D5E)
val CyanHighlight = Color(0xFF22D3EE)
val CyanHighlightLightMode = Color(0xFF0891B2)
val CyanContainerDark = Color(0xFF0E2F42)
val CyanContainerLight = Color(0xFFE0F7FA)
val SlateWhite = Color(0xFFF8FAFC)
val MutedSlate = Color(0xFF94A3B8)

// Light surfaces
val LightInk = Color(0xFF0F172A)
val LightMutedInk = Color(0xFF475569)
val LightBackground = Color(0xFFF4F7FB)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFE9EFF8)
val LightBorder = Color(0xFFDCE4F0)
val ElectricBlueContainerLight = Color(0xFFDBEAFE)

/**
 * Status hues come as Dark/Light pairs, each with a matching container tone; nothing here picks
 * between them, so the caller must choose the variant for the active mode.
 */
val SuccessGreenDark = Color(0xFF34D399)
val SuccessGreenLight = Color(0xFF059669)
val SuccessContainerDark = Color(0xFF0D2E27)
val SuccessContainerLight = Color(0xFFD1FAE5)
val WarningAmberDark = Color(0xFFFBBF24)
val WarningAmberLight = Color(0xFFD97706)
val WarningContainerDark = Color(0xFF33270D)
val WarningContainerLight = Color(0xFFFEF3C7)
val ErrorCoralDark = Color(0xFFF87171)
val ErrorCoralLight = Color(0xFFDC2626)
val ErrorContainerDark = Color(0xFF3A161D)
val ErrorContainerLight = Color(0xFFFEE2E2)
