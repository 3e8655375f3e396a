/*
 * Login providers with their wire name and display label; fromWire falls back to PHONE for null or
 * unknown values.
 */
package com.example.air_purifier.data

enum class AuthProvider(val wireName: String, val label: String) {
    PHONE("phone", "手机号"),
    WECHAT("wechat", "微信"),
    GOOGLE("google", "Google");

    companion object {
        fun fromWire(raw: String?): AuthProvider = entries.firstOrNull { it.wireName == raw } ?: PHONE
    }
}
