/*
 * Defines the app's colour palette, corner radii, page padding and text styles, then wraps content
 * in a Material 3 theme built from them. The named colours feed the light scheme directly, while
 * the dark scheme uses its own literal colours. TelravelTheme picks a scheme from the system
 * dark-mode setting and always applies the same typography. Every text style comes from one
 * helper, so all roles share the system default font.
 */
package com.telravel.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── 颜色 ───
val Brand = Color(0xFF1F7A4C)
val BrandLight = Color(0xFFE9F3ED)
val Ink = Color(0xFF121714)
val InkSoft = Color(0xFF5B6460)
val InkFaint = Color(0xFF9AA39D)
val PageBg = Color(0xFFF4F5F1)
val Line = Color(0xFFE4E7E0)
val Sunken = Color(0xFFEDEFE8)
val Warm = Color(0xFFB4711F)

// ─── 圆角 ───
val radiusCard = 20.dp
val radiusBlock = 14.dp

// Same as radiusCard.
val cardRadius = radiusCard

val pagePad = 18.dp

// ─── 字体 ───
// System default font family.
private val Sans = FontFamily.Default

/**
 * Builds a style from sizes in sp. For example, jb(15, 23) gives 15 sp text on a 23 sp line with
 * normal weight and no extra letter spacing.
 */
private fun jb(
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.Normal,
    tracking: Double = 0.0,
) = TextStyle(
    fontFamily = Sans,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = tracking.sp,
)

// Roles not listed keep the Material defaults.
private val JbTypography = Typography(
    displaySmall = jb(26, 34, FontWeight.Medium, tracking = -0.3),
    headlineSmall = jb(22, 30, FontWeight.Medium, tracking = -0.2),
    titleLarge = jb(18, 26, FontWeight.Medium),
    titleMedium = jb(15, 22, FontWeight.Medium),
    titleSmall = jb(14, 20, FontWeight.Medium),
    bodyLarge = jb(15, 23),
    bodyMedium = jb(13, 20),
    bodySmall = jb(12, 18),
    labelLarge = jb(13, 18, FontWeight.Medium),
    labelMedium = jb(12, 16),
    labelSmall = jb(11, 15),
)

/**
 * Light scheme: brand green is primary, and its pale tint serves as both the primary and the
 * secondary container. Roles not set keep Material's light defaults.
 */
private val light = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = BrandLight,
    onPrimaryContainer = Brand,
    secondaryContainer = BrandLight,
    onSecondaryContainer = Brand,
    background = PageBg,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Sunken,
    onSurfaceVariant = InkSoft,
    error = Color(0xFFC0392B),
    errorContainer = Color(0xFFFBE9E7),
    onErrorContainer = Color(0xFF8C2318),
    outline = InkSoft,
    outlineVariant = Line,
)

/**
 * The dark scheme reuses no brand constant except Ink, which is the text colour on primary.
 */
private val dark = darkColorScheme(
    primary = Color(0xFF57C97E),
    onPrimary = Ink,
    primaryContainer = Color(0xFF1D3A2A),
    onPrimaryContainer = Color(0xFFC9F2D9),
    secondaryContainer = Color(0xFF1D3A2A),
    onSecondaryContainer = Color(0xFF7EE0A8),
    background = Color(0xFF0E1211),
    onBackground = Color(0xFFEDEFEC),
    surface = Color(0xFF171D1A),
    onSurface = Color(0xFFEDEFEC),
    surfaceVariant = Color(0xFF232B27),
    onSurfaceVariant = Color(0xFFB4BDB8),
    error = Color(0xFFE8776A),
    errorContainer = Color(0xFF4A1F1B),
    onErrorContainer = Color(0xFFFFDAD4),
    outline = Color(0xFF98A29D),
    outlineVariant = Color(0xFF2C3430),
)

@Composable
fun TelravelTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so the scheme follows changes to the system
    // setting.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) dark else light,
        typography = JbTypography,
        content = content,
    )
}
