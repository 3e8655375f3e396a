/*
 * Closed set of provisioning states: idle, running, success with device ID and IP, or error with a
 * message.
 */
package com.example.air_purifier.provision

sealed class ProvisionState {
    data object Idle : ProvisionState()
    data object Running : ProvisionState()
    data class Success(
        val deviceId: String,
        val deviceIp: String?,
        val message: String,
    ) : ProvisionState()
    data class Error(val message: String) : ProvisionState()
}
