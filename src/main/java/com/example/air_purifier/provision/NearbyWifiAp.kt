/*
 * Holds one nearby Wi-Fi access point: identifiers, signal, frequency, band and type flags.
 */
package com.example.air_purifier.provision

data class NearbyWifiAp(
    val ssid: String,
    val bssid: String,
    val rssi: Int,
    val frequency: Int,
    val is5G: Boolean,
    val isOpen: Boolean,
    val isSoftAp: Boolean,
)
