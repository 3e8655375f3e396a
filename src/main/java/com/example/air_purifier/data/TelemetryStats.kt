/*
 * Summarizes a series: min, max, average, last value and sample count.
 */
package com.example.air_purifier.data

data class TelemetryStats(val min: Double, val max: Double, val avg: Double, val latest: Double, val samples: Int)
