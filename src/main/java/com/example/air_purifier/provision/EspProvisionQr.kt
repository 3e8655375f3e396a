/*
 * Holds the fields read from a provisioning QR code, with case-insensitive transport checks and a
 * text summary for display.
 */
package com.example.air_purifier.provision

/**
 * 乐鑫配网二维码（JSON 或 URL query 内 JSON）。
 * 字段：ver、name、pop、transport（softap | ble）、security、password。
 */
data class EspProvisionQr(
    val ver: String,
    val name: String,
    val pop: String,
    val transport: String,
    val security: Int? = null,
    /** 设备热点密码（二维码中的 password 字段） */
    val softApPassword: String = "",
    val raw: String
) {
    val isSoftAp: Boolean get() = transport.equals("softap", ignoreCase = true)
    val isBle: Boolean get() = transport.equals("ble", ignoreCase = true)

    /**
     * Blank pop or password and null security add no line, so the minimum is two lines.
     */
    fun summaryLines(): String = buildString {
        append("设备：$name")
        append("\n传输：$transport")
        if (pop.isNotBlank()) append("\nPoP：$pop")
        if (softApPassword.isNotBlank()) append("\n热点密码：$softApPassword")
        security?.let { append("\nSecurity：$it") }
    }
}
