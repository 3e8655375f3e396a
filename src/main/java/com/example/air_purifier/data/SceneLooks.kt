/*
 * Maps scene icon and accent keys to Compose icons and brand colors. Unknown keys fall back to the
 * air icon and the orange accent, so a scene with an unexpected key still renders. accentKeyOf
 * derives a default accent key from an icon key, and accent then resolves that key to a color.
 */
package com.example.air_purifier.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Power
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.air_purifier.ui.theme.BrandOrange
import com.example.air_purifier.ui.theme.BrandSky
import com.example.air_purifier.ui.theme.BrandTeal

/** Grid icon + accent lookup for scene keys. */
object SceneLooks {
    const val AIR = "air"
    const val POWER = "power"
    const val LIGHT = "light"
    const val MOVIE = "movie"
    const val ORANGE = "orange"
    const val TEAL = "teal"
    const val SKY = "sky"

    /**
     * These are the selectable icon keys; movie shares the lightbulb icon with light.
     */
    val iconKeys = listOf(AIR, POWER, LIGHT, MOVIE)

    fun icon(key: String): ImageVector = when (key) {
        POWER -> Icons.Outlined.Power
        LIGHT, MOVIE -> Icons.Outlined.Lightbulb
        else -> Icons.Outlined.Air
    }

    fun accent(key: String): Color = when (key) {
        TEAL -> BrandTeal
        SKY -> BrandSky
        else -> BrandOrange
    }

    /**
     * Example: "power" gives "teal", which accent turns into BrandTeal; "movie" and unknown keys
     * give "orange".
     */
    fun accentKeyOf(iconKey: String): String = when (iconKey) {
        POWER -> TEAL
        LIGHT -> SKY
        else -> ORANGE
    }
}
