/*
 * Holds the USB panel state: listed ports, status text and the connected port key, or null when no
 * port is connected.
 */
package com.example.air_purifier.usb

import com.example.air_purifier.data.UsbPortInfo

data class RadarUsbUiState(
    val ports: List<UsbPortInfo> = emptyList(),
    val message: String = "",
    val connectedKey: String? = null,
)
