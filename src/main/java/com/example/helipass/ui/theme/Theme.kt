/*
 * Builds the app's Material 3 theme from the brand colors: HelipassTheme picks the light or dark
 * color scheme and applies it, with the shared Typography, to the composable content it wraps.
 */
package com.example.helipass.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = HeliEmerald,
    onPrimary = Color.White,
    primaryContainer = HeliCreamDark,
    onPrimaryContainer = HeliEmeraldDark,
    secondary = HeliNavy,
    onSecondary = Color.White,
    secondaryContainer = HeliCreamDark,
    onSecondaryContainer = HeliNavy,
    tertiary = HeliEmeraldDark,
    onTertiary = Color.White,
    background = HeliCream,
    onBackground = HeliInk,
    surface = Color.White,
    onSurface = HeliInk,
    surfaceVariant = HeliCreamDark,
    onSurfaceVariant = HeliInkMuted,
    outline = HeliInkMuted
)

/**
 * Only ten roles are set here. The secondary container, tertiary, surface variant and outline
 * roles keep the darkColorScheme defaults, unlike in the light scheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = HeliEmerald,
    onPrimary = Color.White,
    primaryContainer = HeliEmeraldDark,
    onPrimaryContainer = HeliCream,
    secondary = HeliCream,
    onSecondary = HeliNavy,
    background = HeliNavy,
    onBackground = HeliCream,
    surface = Color(0xFF1A1F3D),
    onSurface = HeliCream
)

/**
 * darkTheme defaults to the system setting; passing true or false forces one scheme.
 */
@Composable
fun HelipassTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
