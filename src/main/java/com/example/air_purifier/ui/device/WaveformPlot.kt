/*
 * Converts sample positions and values into canvas coordinates inside fixed bounds, where larger
 * values sit higher.
 */
package com.example.air_purifier.ui.device

/**
 * Plot bounds; maps sample indices and values to x/y coordinates.
 */
internal data class WaveformPlot(
    val left: Float,
    val right: Float,
    val top: Float,
    val bottom: Float,
) {
    val spanX: Float
        get() = (right - left).coerceAtLeast(1f)
    val spanY: Float
        get() = (bottom - top).coerceAtLeast(1f)

    /**
     * With left 0, right 100 and count 5, index 2 lands at 50; a single sample is centred.
     */
    fun xOf(index: Int, count: Int): Float =
        if (count <= 1) left + spanX / 2f else left + spanX * index / (count - 1)

    /**
     * A value equal to min lands on bottom, and min plus range lands on top.
     */
    fun yOf(value: Double, min: Double, range: Double): Float =
        bottom - ((value - min) / range).toFloat() * spanY
}
