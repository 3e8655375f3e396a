/*
 * Holds one OTA fetch's debug snapshot: the target URL, HTTP code or error, request and response
 * JSON, and local and server details.
 */
package com.example.air_purifier.mqtt

data class OtaSessionDebug(
    val fetchedAtMs: Long,
    val otaUrl: String,
    val httpCode: Int?,
    val error: String?,
    /** 请求体（JSON） */
    val requestJson: String? = null,
    /** 整份 OTA JSON 响应 */
    val responseJson: String? = null,
    val rawPreview: String?,
    val local: OtaLocalDebug,
    val server: OtaServerDebug?,
)
