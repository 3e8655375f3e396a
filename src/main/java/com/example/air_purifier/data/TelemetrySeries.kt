/*
 * One metric's unit and its points, kept in timestamp order.
 */
package com.example.air_purifier.data

data class TelemetrySeries(val metric: String, val unit: String, val points: List<TelemetryPoint>)
