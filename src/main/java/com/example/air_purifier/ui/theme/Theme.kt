/*
 * Wraps content in MaterialTheme with a dark or light brand color scheme and the shared
 * Typography; by default the choice follows the system dark-mode setting.
 */
package com.example.air_purifier.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    secondary = BrandTeal,
    tertiary = BrandSky,
    background = Color(0xFF121212),
    onBackground = Color(0xFFF5F5F5),
    surface = Color(0xFF1E1E1E),
    onSurface = Color(0xFFF5F5F5),
)

/**
 * Background and surfaces use the light neutrals from Color.kt, with InkPrimary and InkSecondary
 * for text drawn on them.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    secondary = BrandTeal,
    onSecondary = Color.White,
    tertiary = BrandSky,
    onTertiary = Color.White,
    background = SurfaceLight,
    onBackground = InkPrimary,
    surface = SurfaceCard,
    onSurface = InkPrimary,
    surfaceVariant = Color(0xFFEEF0F3),
    onSurfaceVariant = InkSecondary,
)

@Composable
fun AirpurifierTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only colors switch with darkTheme; typography is the same in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content,
    )
}
