/*
 * Describes one device control: a key, a kind and a label key, plus optional slider bounds, select
 * options and a confirmation flag. The companion holds the known kind and key strings.
 */
package com.example.air_purifier.data

data class AuraControl(
    val key: String,
    val kind: String,
    val labelKey: String,
    val enabled: Boolean = true,
    val min: Int? = null,
    val max: Int? = null,
    val step: Int? = null,
    val options: List<String> = emptyList(),
    val requiresConfirmation: Boolean = false,
) {
    companion object {
        const val KIND_TOGGLE = "toggle"
        const val KIND_SLIDER = "slider"
        const val KIND_SELECT = "select"
        const val KIND_ACTION = "action"
        const val KIND_NIGHT_LIGHT = "night_light"

        const val KEY_POWER = "device.power"
        const val KEY_FIND = "device.find"
        const val KEY_INSTALL_MODE = "radar.install_mode"
        const val KEY_WAKE_WORD = "device.wake_word"
        const val KEY_LEVEL = "purifier.level"
        const val KEY_NIGHT_LIGHT = "purifier.night_light"
        const val KEY_VOLUME = "audio.volume"
        const val KEY_MUTE = "audio.mute"

        /**
         * A lookup set of the five kind constants declared above.
         */
        val supportedKinds = setOf(KIND_TOGGLE, KIND_SLIDER, KIND_SELECT, KIND_ACTION, KIND_NIGHT_LIGHT)
    }
}
