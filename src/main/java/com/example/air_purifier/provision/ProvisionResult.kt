/*
 * Outcome of a provisioning attempt; every field except success has a default.
 */
package com.example.air_purifier.provision

data class ProvisionResult(
    val success: Boolean,
    val deviceId: String = "",
    val deviceBssid: String = "",
    val deviceIp: String? = null,
    val message: String = "",
)
