/*
 * Builds MQTT topic strings from user and device ids under the usr/ and dev/ prefixes, and can
 * recover the device id from a dev/ topic.
 */
package com.example.air_purifier.mqtt

/**
 * MQTT 主题表：`usr/{userId}/…` 与 `dev/{deviceId}/…`。
 */
object MqttTopics {
    fun userAccount(userId: String) = "usr/$userId/acc"
    fun userSession(userId: String) = "usr/$userId/ses"

    /**
     * 属性设置。
     */
    fun propertySet(deviceId: String) = "dev/$deviceId/p/set"

    /**
     * 属性上报。
     */
    fun propertyPost(deviceId: String) = "dev/$deviceId/p/post"

    fun alarmUpsert(deviceId: String) = "dev/$deviceId/s/alarm/set"
    fun alarmDelete(deviceId: String) = "dev/$deviceId/s/alarm/del"
    fun alarmEnable(deviceId: String) = "dev/$deviceId/s/alarm/en"

    fun userDevices(userId: String) = "usr/$userId/devices"
    fun userDevicesAck(userId: String) = "usr/$userId/devices/ack"
    fun userDeviceBind(userId: String, deviceId: String) =
        "usr/$userId/device/$deviceId/bind"

    fun userDeviceBindAck(userId: String, deviceId: String) =
        "usr/$userId/device/$deviceId/bind/ack"

    fun serviceQuery(deviceId: String) = "dev/$deviceId/s/query"

    fun telemetry(deviceId: String) = "dev/$deviceId/e/tele"

    /**
     * The topic is split on '/' and the second segment is taken. For example, "dev/abc/p/post"
     * gives "abc". A topic that does not start with dev, such as "usr/u1/acc", gives null, and so
     * does one with a blank second segment, such as "dev//p/set".
     */
    fun deviceIdFromDevTopic(topic: String): String? {
        val parts = topic.split('/')
        return if (parts.getOrNull(0) == "dev" && !parts.getOrNull(1).isNullOrBlank()) {
            parts.getOrNull(1)
        } else {
            null
        }
    }
}
