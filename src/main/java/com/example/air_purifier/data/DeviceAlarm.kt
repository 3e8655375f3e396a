/*
 * Holds one alarm's time, repeat days and the sound, purifier and night-light actions it triggers,
 * and formats them as time, days and summary text.
 */
package com.example.air_purifier.data

import java.util.UUID

data class DeviceAlarm(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = true,
    val hour: Int = 7,
    val minute: Int = 30,
    val label: String = "起床开启净化",
    val days: Set<Int> = setOf(1, 2, 3, 4, 5),

    // 闹铃触发后的自动联动动作。
    val soundEnabled: Boolean = true,
    val purifierEnabled: Boolean = false,
    val purifierMode: Int = 1,
    val nightLightEnabled: Boolean = false,
    val nightLightBrightness: Int = NightLightControl.DEFAULT_BRIGHTNESS,

    val soundName: String = ""
) {
    /**
     * Both fields are zero-padded to two digits, so hour 7 and minute 5 give 07:05.
     */
    fun timeText(): String = String.format("%02d:%02d", hour, minute)

    /**
     * A full seven-day set and the two fixed sets are checked first. Any other set, including an
     * empty one, lists sorted day labels, where day n (1..7) picks labels[n-1].
     */
    fun daysText(): String = when {
        days.size == 7 -> "每天"
        days == setOf(1, 2, 3, 4, 5) -> "工作日"
        days == setOf(6, 7) -> "周末"
        else -> {
            val labels = listOf("一", "二", "三", "四", "五", "六", "日")
            days.sorted().joinToString(" ") { "周${labels[it - 1]}" }
        }
    }

    /**
     * The sound name is added only when sound is on and the name is not blank. For example, with
     * everything off the result is three off labels joined by ' · '.
     */
    fun featureSummary(): String {
        val parts = mutableListOf<String>()
        parts.add(if (soundEnabled) "响铃开" else "响铃关")
        if (soundEnabled && soundName.isNotBlank()) parts.add(soundName)
        parts.add(if (purifierEnabled) Catalog.purifierModeLabel(purifierMode) else "净化关")
        parts.add(if (nightLightEnabled) "夜灯${nightLightBrightness}%" else "夜灯关")
        return parts.joinToString(" · ")
    }
}
