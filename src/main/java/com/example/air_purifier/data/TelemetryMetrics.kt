/*
 * Lists the metric names each device type reports, including a reduced fall-radar set for
 * waveforms, and maps each metric to its display unit.
 */
package com.example.air_purifier.data

object TelemetryMetrics {
    val vital = listOf("presence", "inBed", "heartRate", "breathRate", "motion", "distance", "sleepStage")
    val fall = listOf("presence", "moveState", "motion", "distance", "targetX", "targetY", "targetH", "speed", "fall", "fallX", "fallY", "dwell")
    /** Compact subset for fall-radar waveform (occupancy, movement, falls, dwell). */
    val fallWaveform = listOf("presence", "moveState", "motion", "fall", "dwell")
    val purifier = listOf("pm25", "temperature", "humidity", "tvoc", "co2", "hcho")

    /**
     * Vital radar is checked before fall radar, so a type flagged as both gets the vital list;
     * unmatched types get an empty list, which makes synthetic build no series.
     */
    fun forType(type: DeviceType): List<String> = when {
        type.isVitalRadar -> vital
        type.isFallRadar -> fall
        type == DeviceType.AIR_PURIFIER -> purifier
        else -> emptyList()
    }

    /** Metric list for the waveform chart; fall radars use a reduced set. */
    fun forWaveform(type: DeviceType): List<String> =
        if (type.isFallRadar) fallWaveform else forType(type)

    /**
     * Unknown metrics, including the flag metrics presence, inBed, fall and dwell, fall through to
     * the 0-1 range.
     */
    fun unitOf(metric: String): String = when (metric) {
        "heartRate" -> "bpm"
        "breathRate" -> "rpm"
        "distance", "targetX", "targetY", "targetH", "fallX", "fallY" -> "cm"
        "speed" -> "cm/s"
        "pm25", "tvoc", "hcho" -> "\u03bcg/m\u00b3"
        "co2" -> "ppm"
        "temperature" -> "\u00b0C"
        "humidity", "motion" -> if (metric == "motion") "0-100" else "%"
        "sleepStage" -> "0-3"
        "moveState" -> "0-2"
        else -> "0-1"
    }
}
