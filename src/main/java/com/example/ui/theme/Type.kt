/*
 * Builds three font families from bundled font resources and maps them onto Material typography
 * roles. The display family serves displayLarge, the headlines and titleLarge. The body family
 * covers the other titles, the body styles and the larger labels. The mono family is used only for
 * labelSmall. Each family registers a few weights, and every style here asks for one of its
 * family's registered weights; the mono family has only Normal and Medium, so any new mono style
 * should stay within those.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.R

// Display font
val DisplayFontFamily = FontFamily(
    Font(R.font.space_grotesk, FontWeight.Normal),
    Font(R.font.space_grotesk, FontWeight.Medium),
    Font(R.font.space_grotesk, FontWeight.SemiBold),
    Font(R.font.space_grotesk, FontWeight.Bold)
)

// Body font
val BodyFontFamily = FontFamily(
    Font(R.font.inter, FontWeight.Normal),
    Font(R.font.inter, FontWeight.Medium),
    Font(R.font.inter, FontWeight.SemiBold),
    Font(R.font.inter, FontWeight.Bold)
)

// Mono font
val MonoFontFamily = FontFamily(
    Font(R.font.jetbrains_mono, FontWeight.Normal),
    Font(R.font.jetbrains_mono, FontWeight.Medium)
)

/**
 * displayMedium, displaySmall and headlineSmall are not set and keep Material's default styles and
 * font. Line height grows relative to size as text gets smaller: displayLarge is 42/36 ≈ 1.17,
 * while bodyLarge is 22/15 ≈ 1.47. Letter spacing is negative only on displayLarge and
 * headlineLarge, which tightens large text, and positive on the two smallest labels. bodyMedium
 * uses a fractional 13.5sp.
 */
val NexCloneTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DisplayFontFamily,
        letterSpacing = (-0.5).sp,
        lineHeight = 42.sp
    ),
    headlineLarge = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DisplayFontFamily,
        letterSpacing = (-0.25).sp,
        lineHeight = 34.sp
    ),
    headlineMedium = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = DisplayFontFamily,
        lineHeight = 28.sp
    ),
    titleLarge = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = DisplayFontFamily,
        lineHeight = 25.sp
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = BodyFontFamily,
        lineHeight = 22.sp
    ),
    titleSmall = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = BodyFontFamily,
        lineHeight = 20.sp
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = BodyFontFamily,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = BodyFontFamily,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = BodyFontFamily,
        lineHeight = 16.sp
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = BodyFontFamily,
        lineHeight = 18.sp
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = BodyFontFamily,
        letterSpacing = 0.2.sp,
        lineHeight = 16.sp
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = MonoFontFamily,
        letterSpacing = 0.3.sp,
        lineHeight = 14.sp
    )
)
