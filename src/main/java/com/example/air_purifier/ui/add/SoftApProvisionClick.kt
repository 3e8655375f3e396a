package com.example.air_purifier.ui.add

/**
 * SoftAP 点击开始配网时的行为：
 * - 已在设备热点 → 直接 provision
 * - 仅 1 台候选设备 → 自动连接该热点后再 provision
 * - 多台候选设备 → 由用户选定 SSID
 */
fun softApProvisionClickAction(
    scannedDeviceCount: Int,
    alreadyOnDeviceHotspot: Boolean
): SoftApProvisionClickAction = when {
    // Order matters: being on the hotspot wins whatever the count, e.g. count 3 still starts now.
    alreadyOnDeviceHotspot -> SoftApProvisionClickAction.START_NOW
    // A count of zero or less falls through to START_NOW.
    scannedDeviceCount > 1 -> SoftApProvisionClickAction.SELECT_SSID
    scannedDeviceCount == 1 -> SoftApProvisionClickAction.AUTO_CONNECT
    else -> SoftApProvisionClickAction.START_NOW
}
