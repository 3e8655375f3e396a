package com.example.air_purifier.mqtt

/**
 * 从设备 OTA 返回中提取的排查字段。
 */
data class OtaServerDebug(
    val serverTimestamp: String?,
    val timeZone: String?,
    val timezoneOffset: Int?,
    val firmwareVersion: String?,
    val firmwareUrl: String?,
    val websocketUrl: String?,
    /** 脱敏后的 ws token */
    val websocketTokenMasked: String?,
    val mqttEndpoint: String?,
    val mqttClientId: String?,
    val mqttUsername: String?,
    val mqttPassword: String?,
    val mqttPublishTopic: String?,
    val mqttSubscribeTopic: String?,
    val activationCode: String?,
    val activationMessage: String?,
    val activationChallenge: String?,
    val activationTimeoutMs: Int?,
)
