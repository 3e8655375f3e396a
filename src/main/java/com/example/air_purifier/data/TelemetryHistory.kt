/*
 * One device's telemetry over a time range, with series and stats keyed by name and a cloud-origin
 * flag.
 */
package com.example.air_purifier.data

data class TelemetryHistory(
    val deviceId: String,
    val type: String,
    val from: Long,
    val to: Long,
    val stepSec: Int,
    val series: Map<String, TelemetrySeries>,
    val stats: Map<String, TelemetryStats>,
    val fromCloud: Boolean,
)
