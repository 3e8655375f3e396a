package com.example.air_purifier.mqtt

import java.util.Locale
import kotlin.text.Regex

/**
 * Device identifiers.
 *
 * A MAC-based deviceId is lowercase without separators (12 hex chars).
 * Short bind tokens are accepted as well.
 */
object DeviceIds {
    private val hex12 = Regex("^[0-9a-f]{12}$")
    private val bindId = Regex("^[0-9a-z._-]{1,32}$")

    fun fromBssid(bssid: String?): String? {
        val raw = bssid?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // "AA:BB:CC:DD:EE:FF" and "aabb.ccdd.eeff" both become "aabbccddeeff".
        val noSep = raw.replace(":", "").replace("-", "").replace(".", "")
        if (!hex12.matches(noSep)) return null
        return noSep
    }

    fun isMac(deviceId: String?): Boolean = fromBssid(deviceId) != null

    /**
     * Accepts either a MAC or a bind token.
     * Tokens: 1..32 chars, [a-z0-9._-]
     */
    fun parseBindId(raw: String?): String? {
        val mac = fromBssid(raw)
        // The MAC form is checked first, so a 12-hex token is normalized as a MAC.
        if (mac != null) return mac

        // Separators are kept here because tokens may contain '.', '-' and '_'.
        val token = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return token.takeIf { bindId.matches(it) }
    }

    fun isBindId(deviceId: String?): Boolean = parseBindId(deviceId) != null
}
