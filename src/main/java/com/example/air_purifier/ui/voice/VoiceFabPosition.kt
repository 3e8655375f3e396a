/*
 * Stores a floating button's position in shared preferences as fractions of its movable range, and
 * turns them back into pixel offsets. When no saved pair exists, restore returns the bottom-right
 * corner (maxX, maxY). Otherwise each ratio is scaled and clamped between edge and max; for
 * example, 0.5 with maxX 800 gives 400.
 */
package com.example.air_purifier.ui.voice

import android.content.Context
import androidx.compose.ui.geometry.Offset

internal object VoiceFabPosition {
    private const val PREFS = "xinjia_settings_v1"
    private const val KEY_X = "voice_fab_x"
    private const val KEY_Y = "voice_fab_y"

    fun restore(context: Context, maxX: Float, maxY: Float, edge: Float): Offset {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!sp.contains(KEY_X) || !sp.contains(KEY_Y)) {
            return Offset(maxX, maxY)
        }
        val x = (sp.getFloat(KEY_X, 1f) * maxX).coerceIn(edge, maxX)
        val y = (sp.getFloat(KEY_Y, 1f) * maxY).coerceIn(edge, maxY)
        return Offset(x, y)
    }

    fun save(context: Context, xRatio: Float, yRatio: Float) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat(KEY_X, xRatio)
            .putFloat(KEY_Y, yRatio)
            .apply()
    }
}
