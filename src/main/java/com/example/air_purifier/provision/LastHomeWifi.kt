/*
 * Pairs a Wi-Fi SSID with its password as a plain value.
 */
package com.example.air_purifier.provision

data class LastHomeWifi(
    val ssid: String,
    val password: String
)
