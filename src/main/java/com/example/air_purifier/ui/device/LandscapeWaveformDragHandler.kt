/*
 * Turns horizontal drags over the landscape chart into point selection. The drag start and every
 * later move pass the pointer's x coordinate to pickAt, along with the chart size, points, unit,
 * density and the selectedIndex state it works on.
 */
package com.example.air_purifier.ui.device

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.example.air_purifier.data.TelemetryPoint

/** Scrubs the selected index on drag start and as the finger moves. */
internal class LandscapeWaveformDragHandler(
    private val unit: String,
    private val density: Density,
    private val points: List<TelemetryPoint>,
    private val chartSize: MutableState<IntSize>,
    private val selectedIndex: MutableIntState,
) : PointerInputEventHandler {
    /**
     * Suspends for the life of the pointer input scope, since the detector keeps awaiting new
     * gestures until cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        // Consuming each move marks it handled, so other detectors and scrollers see the drag as
        // taken.
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                pickAt(unit, density, points, chartSize, selectedIndex, offset.x)
            },
            onHorizontalDrag = { change, _ ->
                change.consume()
                pickAt(unit, density, points, chartSize, selectedIndex, change.position.x)
            },
        )
    }
}
