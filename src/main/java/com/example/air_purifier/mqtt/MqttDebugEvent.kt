/*
 * An immutable record that pairs an event name and detail text with a time.
 */
package com.example.air_purifier.mqtt

data class MqttDebugEvent(
    val atMs: Long,
    val name: String,
    val detail: String,
)
