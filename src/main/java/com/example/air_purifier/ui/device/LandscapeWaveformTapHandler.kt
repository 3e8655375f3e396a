/*
 * Handles taps on the landscape chart. A single tap passes its x coordinate to pickAt with the
 * same chart inputs the drag handler takes, and a double-tap calls onClose instead.
 */
package com.example.air_purifier.ui.device

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.example.air_purifier.data.TelemetryPoint

/** Selects the point at the tapped x position and treats a double-tap as an exit request. */
internal class LandscapeWaveformTapHandler(
    private val onClose: () -> Unit,
    private val unit: String,
    private val density: Density,
    private val points: List<TelemetryPoint>,
    private val chartSize: MutableState<IntSize>,
    private val selectedIndex: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is set, onTap fires only after the double-tap timeout passes with no
        // second tap.
        detectTapGestures(
            onTap = { offset ->
                pickAt(unit, density, points, chartSize, selectedIndex, offset.x)
            },
            onDoubleTap = { onClose() },
        )
    }
}
