/*
 * Pairs an on flag with a brightness, with no range check of its own.
 */
package com.example.air_purifier.data

data class NightLightValue(
    val on: Boolean,
    val brightness: Int
)
