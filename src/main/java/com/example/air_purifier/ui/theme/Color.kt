/*
 * Defines the app's color constants, grouped as brand, surface and ink, connection status, grade
 * levels, and Purple and Pink names.
 */
package com.example.air_purifier.ui.theme

import androidx.compose.ui.graphics.Color

val BrandOrange = Color(0xFFFF6900)
val BrandOrangeDark = Color(0xFFE85D04)
val BrandTeal = Color(0xFF0D9488)
val BrandSky = Color(0xFF0284C7)

val SurfaceLight = Color(0xFFF5F6F8)
val SurfaceCard = Color(0xFFFFFFFF)
val DeviceCardBlue = Color(0xFFE8F4FC)
val InkPrimary = Color(0xFF1A1A1A)
val InkSecondary = Color(0xFF6B7280)

val OnlineGreen = Color(0xFF22C55E)
val OfflineGray = Color(0xFF9CA3AF)

val GradeExcellent = Color(0xFF16A34A)
val GradeGood = Color(0xFF0D9488)
val GradeModerate = Color(0xFFF59E0B)
val GradePoor = Color(0xFFEF4444)

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * Purple40 and Pink40 alias brand colors, so anything using these names draws BrandOrange and
 * BrandTeal.
 */
val Purple40 = BrandOrange
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = BrandTeal
