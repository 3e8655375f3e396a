/*
 * Builds and reads night-light states, clamping brightness to 0–100 in every value it creates.
 */
package com.example.air_purifier.data

object NightLightControl {
    const val DEFAULT_BRIGHTNESS = 40

    fun create(on: Boolean, brightness: Int): NightLightValue =
        NightLightValue(
            on = on,
            brightness = brightness.coerceIn(0, 100)
        )

    fun createFromBrightness(brightness: Int): NightLightValue {
        // For example, -5 becomes 0 and gives off, and 150 becomes 100 and gives on.
        val safeBrightness = brightness.coerceIn(0, 100)
        return NightLightValue(
            on = safeBrightness > 0,
            brightness = safeBrightness
        )
    }

    /**
     * An off light with brightness 40 displays as 0.
     */
    fun displayBrightness(on: Boolean, brightness: Int): Int =
        if (on) brightness.coerceIn(0, 100) else 0

    fun displayBrightness(value: NightLightValue): Int =
        displayBrightness(value.on, value.brightness)
}
