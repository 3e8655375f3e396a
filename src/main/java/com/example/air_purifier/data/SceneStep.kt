package com.example.air_purifier.data

/** One device action inside a scene (power on/off and/or fan level). */
data class SceneStep(
    val deviceId: String,
    val power: Boolean? = null,
    /** 1..4 */
    val level: Int? = null,
)
