/*
 * Carries a picked sound, an error message, or neither; both default to null.
 */
package com.example.air_purifier.ui.device

internal data class PickedAlarmSoundResult(
    val sound: PickedAlarmSound? = null,
    val error: String? = null,
)
