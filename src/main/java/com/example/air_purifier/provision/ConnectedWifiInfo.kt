package com.example.air_purifier.provision

import java.net.InetAddress

/** 设备热点连接后，手机当前完整 Wi-Fi 网络信息。 */
data class ConnectedWifiInfo(
    val ssid: String,
    val bssid: String,
    val ssidBytes: ByteArray,
    val is5G: Boolean,
    val ipAddress: InetAddress?,
)
