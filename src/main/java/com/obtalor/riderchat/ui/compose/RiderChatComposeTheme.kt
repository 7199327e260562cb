/*
 * Builds a Material 3 theme for Compose screens from fixed values: one font family with four
 * weights, a dark and a light color scheme, and six text styles gathered into a Typography.
 * RiderChatComposeTheme picks one of the two color schemes from a boolean and passes it, with the
 * typography, to MaterialTheme, which supplies them to the composable content it wraps. All of
 * these values are private top-level vals, so they are built once and shared by every call.
 */
package com.obtalor.riderchat.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obtalor.riderchat.R

// ─── Inter font family ────────────────────────────────────────────────────────
private val InterFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

// ─── Color schemes ────────────────────────────────────────────────────────────
private val AppleDarkColorScheme = darkColorScheme(
    primary = Color(0xFF0A84FF),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF1A2C42),
    background = Color(0xFF000000),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF1C1C1E),
    onSurface = Color(0xFFFFFFFF),
    error = Color(0xFFFF453A),
)

/**
 * Like the dark scheme above, only eight roles are set here, and every other color role keeps the
 * default that the scheme builder gives it.
 */
private val AppleLightColorScheme = lightColorScheme(
    primary = Color(0xFF007AFF),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE5F1FF),
    background = Color(0xFFF2F2F7),
    onBackground = Color(0xFF000000),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF000000),
    error = Color(0xFFFF3B30),
)

// ─── Apple HIG typography (Inter) ─────────────────────────────────────────────
private val TitleLargeStyle = TextStyle(
    fontFamily = InterFamily,
    fontWeight = FontWeight.SemiBold,
    fontSize = 20.sp,
    letterSpacing = (-0.3).sp,
)

/**
 * The title sizes step down from 20 to 16 to 14sp, and their negative letter spacing shrinks with
 * them, from -0.3 to -0.1sp.
 */
private val TitleMediumStyle = TextStyle(
    fontFamily = InterFamily,
    fontWeight = FontWeight.SemiBold,
    fontSize = 16.sp,
    letterSpacing = (-0.2).sp,
)

private val TitleSmallStyle = TextStyle(
    fontFamily = InterFamily,
    fontWeight = FontWeight.SemiBold,
    fontSize = 14.sp,
    letterSpacing = (-0.1).sp,
)

/**
 * Unlike the titles, the body styles set no letter spacing.
 */
private val BodyLargeStyle = TextStyle(
    fontFamily = InterFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 16.sp,
)

private val BodyMediumStyle = TextStyle(
    fontFamily = InterFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
)

/**
 * Same weight and size as TitleSmallStyle, but without its -0.1sp letter spacing.
 */
private val LabelLargeStyle = TextStyle(
    fontFamily = InterFamily,
    fontWeight = FontWeight.SemiBold,
    fontSize = 14.sp,
)

/**
 * Typography roles not passed here, such as displayLarge or labelSmall, keep the Material 3
 * defaults and so do not use InterFamily.
 */
private val AppleTypography = Typography(
    titleLarge = TitleLargeStyle,
    titleMedium = TitleMediumStyle,
    titleSmall = TitleSmallStyle,
    bodyLarge = BodyLargeStyle,
    bodyMedium = BodyMediumStyle,
    labelLarge = LabelLargeStyle,
)

/**
 * darkTheme defaults to the system setting, and a caller can pass a fixed value to force one
 * scheme.
 */
@Composable
fun RiderChatComposeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Nested content reads these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(
        colorScheme = if (darkTheme) AppleDarkColorScheme else AppleLightColorScheme,
        typography = AppleTypography,
        content = content,
    )
}
