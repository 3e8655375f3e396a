/*
 * One stored log entry: sequence id, wall-clock milliseconds, channel, redacted text and
 * direction.
 */
package com.example.air_purifier.net

data class AppCommEvent(
    val id: Long,
    val atMs: Long,
    val channel: String,
    val line: String,
    val direction: AppCommDirection,
)
