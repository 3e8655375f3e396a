/*
 * A closed set of connection states: Connected keeps the client id, and both failure states carry
 * a message.
 */
package com.example.air_purifier.mqtt

sealed class MqttConnectionState {
    data object Disconnected : MqttConnectionState()
    data object Connecting : MqttConnectionState()
    data class Connected(val clientId: String) : MqttConnectionState()
    data class Failed(val message: String) : MqttConnectionState()
    data class NeedsCustomerService(val message: String) : MqttConnectionState()
}
