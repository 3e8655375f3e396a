/*
 * Each preset pairs a query label with a span and a sampling step, both in seconds.
 */
package com.example.air_purifier.data

/** Time-range presets for telemetry history. */
enum class TelemetryWindow(val query: String, val durationSec: Long, val stepSec: Int) {
    H1("1h", 3600L, 10),
    H6("6h", 6 * 3600L, 60),
    H24("24h", 24 * 3600L, 60),
    D7("7d", 7 * 24 * 3600L, 300)
}
