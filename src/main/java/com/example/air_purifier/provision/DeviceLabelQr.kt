/*
 * Holds the fields of a printed device label QR and maps its numeric mode to a ProvisionMode.
 */
package com.example.air_purifier.provision

import com.example.air_purifier.data.DeviceType

/** 三档印贴二维码内容。 */
data class DeviceLabelQr(
    val ssid: String,
    val deviceId: String,
    val type: DeviceType,
    /** 0=在线配网, 1=SmartConfig, 2=SoftAP */
    val mod: Int,
) {
    /**
     * Any mod outside 0..2 gives null.
     */
    fun provisionMode(): ProvisionMode? =
        when (mod) {
            0 -> ProvisionMode.ONLINE
            1 -> ProvisionMode.SMART_CONFIG
            2 -> ProvisionMode.SOFT_AP
            else -> null
        }
}
