/*
 * One sample pairing timestamp t with value v; synthetic data uses epoch seconds.
 */
package com.example.air_purifier.data

data class TelemetryPoint(val t: Long, val v: Double)
