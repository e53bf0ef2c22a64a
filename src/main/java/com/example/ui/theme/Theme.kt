/*
 * Picks a dark or light look from a ThemeMode and hands it to the composable tree. One boolean,
 * useDarkTheme, selects both the Material 3 color scheme and the matching NexCloneSemanticColors
 * palette, so the two always come from the same mode. The semantic palette is published through
 * LocalNexCloneColors. MaterialTheme carries the color scheme, NexCloneShapes and
 * NexCloneTypography.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.model.ThemeMode

// Dark semantic palette
private val DarkSemanticColors = NexCloneSemanticColors(
    NavyBorder,
    NavyCardContainer,
    CyanHighlight,
    CyanContainerDark,
    SuccessGreenDark,
    SuccessContainerDark,
    WarningAmberDark,
    WarningContainerDark,
    ErrorCoralDark,
    ErrorContainerDark,
)

// Light semantic palette
private val LightSemanticColors = NexCloneSemanticColors(
    LightBorder,
    LightSurface,
    CyanHighlightLightMode,
    CyanContainerLight,
    SuccessGreenLight,
    SuccessContainerLight,
    WarningAmberLight,
    WarningContainerLight,
    ErrorCoralLight,
    ErrorContainerLight,
)

/**
 * With staticCompositionLocalOf, a change of palette recomposes the whole provided subtree instead
 * of tracking individual reads. The default is the dark palette, so code read outside
 * NexCloneTheme sees dark colors rather than failing.
 */
val LocalNexCloneColors = staticCompositionLocalOf { DarkSemanticColors }

/**
 * Surface containers step up from NavyBackground (lowest) through NavySurface and
 * NavyCardContainer to NavyCardElevated (high). Roles not named here keep darkColorScheme
 * defaults.
 */
private val NexCloneDarkColorScheme = darkColorScheme(
    primary = ElectricBlue,
    onPrimary = SlateWhite,
    primaryContainer = ElectricBlueContainerDark,
    onPrimaryContainer = Color(0xFFBFDBFE),

    secondary = CyanHighlight,
    onSecondary = NavyBackground,
    secondaryContainer = CyanContainerDark,
    onSecondaryContainer = Color(0xFFA5F3FC),

    tertiary = ElectricBlueBright,
    onTertiary = SlateWhite,

    background = NavyBackground,
    onBackground = SlateWhite,
    surface = NavySurface,
    onSurface = SlateWhite,
    surfaceVariant = NavyCardContainer,
    onSurfaceVariant = MutedSlate,

    error = ErrorCoralDark,
    onError = NavyBackground,
    errorContainer = ErrorContainerDark,
    onErrorContainer = Color(0xFFFECACA),

    outline = NavyBorder,
    outlineVariant = NavyBorder,

    surfaceContainer = NavyCardContainer,
    surfaceContainerHigh = NavyCardElevated,
    surfaceContainerLow = NavySurface,
    surfaceContainerLowest = NavyBackground
)

/**
 * Names the same roles as the dark scheme. surfaceContainerLowest reuses LightSurface, the same
 * color as surfaceContainer, instead of the lightest background.
 */
private val NexCloneLightColorScheme = lightColorScheme(
    primary = ElectricBlue,
    onPrimary = Color.White,
    primaryContainer = ElectricBlueContainerLight,
    onPrimaryContainer = Color(0xFF1E3A8A),

    secondary = CyanHighlightLightMode,
    onSecondary = Color.White,
    secondaryContainer = CyanContainerLight,
    onSecondaryContainer = Color(0xFF164E63),

    tertiary = ElectricBlueBright,
    onTertiary = Color.White,

    background = LightBackground,
    onBackground = LightInk,
    surface = LightSurface,
    onSurface = LightInk,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightMutedInk,

    error = ErrorCoralLight,
    onError = Color.White,
    errorContainer = ErrorContainerLight,
    onErrorContainer = Color(0xFF991B1B),

    outline = LightBorder,
    outlineVariant = LightBorder,

    surfaceContainer = LightSurface,
    surfaceContainerHigh = LightSurfaceVariant,
    surfaceContainerLow = LightBackground,
    surfaceContainerLowest = LightSurface
)

/**
 * Corner radii grow 10, 14, 18, 24 dp from small to extraLarge. extraSmall is not set, so it keeps
 * the Material default.
 */
val NexCloneShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Defaults to DARK, so a caller that passes no mode gets the dark look whatever the device setting
 * is.
 */
@Composable
fun NexCloneTheme(
    themeMode: ThemeMode = ThemeMode.DARK,
    content: @Composable () -> Unit
) {
    val useDarkTheme = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        // Only SYSTEM depends on the device: it follows the system dark-mode setting read during
        // composition.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    val colorScheme = if (useDarkTheme) NexCloneDarkColorScheme else NexCloneLightColorScheme
    // Uses the same flag as the color scheme so semantic colors never pair with the opposite
    // Material scheme.
    val semanticColors = if (useDarkTheme) DarkSemanticColors else LightSemanticColors

    // The provider wraps MaterialTheme, so content can read both LocalNexCloneColors and
    // MaterialTheme values.
    CompositionLocalProvider(LocalNexCloneColors provides semanticColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = NexCloneShapes,
            typography = NexCloneTypography,
            content = content
        )
    }
}
