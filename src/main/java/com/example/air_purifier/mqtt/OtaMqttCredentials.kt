/*
 * Holds the MQTT broker endpoint and the client's login fields.
 */
package com.example.air_purifier.mqtt

data class OtaMqttCredentials(
    val host: String,
    val port: Int,
    val clientId: String,
    val username: String,
    val password: String
)
