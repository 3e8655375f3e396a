/*
 * Reads a device ID from the JSON returned at PATH inside the device hotspot. It tries deviceId,
 * then device_id, through DeviceIds.parseBindId.
 */
package com.example.air_purifier.provision

import com.example.air_purifier.mqtt.DeviceIds

import org.json.JSONObject

/** 设备热点内 `/device-id` 响应的解析。 */
object SoftApDeviceId {
    const val PATH = "/device-id"

    fun parse(body: String): String? {
        val obj = runCatching { JSONObject(body.trim()) }.getOrNull() ?: return null
        obj.optString("deviceId").ifBlank { obj.optString("device_id") }
            .let { DeviceIds.parseBindId(it) }
            ?.let { return it }
        // The fallback reads the station MAC from mac.wifiSta or mac.wifi_sta. A body with no mac
        // object gives null.
        val mac = obj.optJSONObject("mac") ?: return null
        val wifiSta = mac.optString("wifiSta").ifBlank { mac.optString("wifi_sta") }
        return DeviceIds.fromBssid(wifiSta)
    }
}
