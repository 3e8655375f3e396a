/*
 * Parses a device label QR into DeviceLabelQr and returns null when any required field is missing
 * or invalid. The text becomes a JSON object in the same three ways DeviceBindIdParser uses. After
 * a filter for ver/transport codes, type, device ID, ssid and mod are read in that order, and the
 * first failure ends the parse.
 */
package com.example.air_purifier.provision

import com.example.air_purifier.data.DeviceCodec
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.mqtt.DeviceIds

import java.net.URLDecoder

import org.json.JSONObject

object DeviceLabelQrParser {
    fun parse(rawInput: String): DeviceLabelQr? {
        val json = extractJson(rawInput.trim()) ?: return null
        if (
            json.has("ver") &&
            json.has("transport") &&
            !json.has("type") &&
            !json.has("deviceId") &&
            !json.has("mac")
        ) {
            // 带 ver/transport 而无 type/deviceId/mac 的二维码不是设备标签。
            return null
        }
        val type = parseType(json.optString("type")) ?: return null
        // The first non-blank of deviceId, device_id and did goes to parseBindId. If that gives
        // null, even for a present but unreadable id, mac is tried through fromBssid.
        val deviceId = json.optString("deviceId")
            .ifBlank { json.optString("device_id") }
            .ifBlank { json.optString("did") }
            .let { DeviceIds.parseBindId(it) ?: DeviceIds.fromBssid(json.optString("mac")) }
            ?: return null
        val ssid = json.optString("ssid").trim()
        if (ssid.isEmpty()) return null
        val mod = parseMod(json) ?: return null
        return DeviceLabelQr(ssid = ssid, deviceId = deviceId, type = type, mod = mod)
    }

    /**
     * mod may be a number or a numeric string, limited to 0..2. For example, "2" gives 2, 3 gives
     * null, and 1.9 truncates to 1.
     */
    private fun parseMod(json: JSONObject): Int? {
        if (!json.has("mod")) return null
        val value = when (val raw = json.opt("mod")) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull()
            else -> null
        } ?: return null
        return value.takeIf { it in 0..2 }
    }

    private fun parseType(raw: String): DeviceType? {
        // Case and dashes are normalized, so " mmwave-fall " becomes "MMWAVE_FALL".
        val key = raw.trim().uppercase().replace('-', '_')
        if (key.isEmpty()) return null
        return DeviceCodec.parseTypeOrNull(key)
    }

    private fun extractJson(raw: String): JSONObject? {
        // The caller has already trimmed the input, so only empty text is checked here.
        if (raw.isEmpty()) return null
        val jsonText = when {
            raw.startsWith("{") -> raw
            raw.contains("data=", ignoreCase = true) -> {
                var i = raw.indexOf("data=", ignoreCase = true)
                var tail = raw.substring(i + "data=".length)
                i = tail.indexOf('&')
                if (i >= 0) tail = tail.substring(0, i)
                // A malformed escape (a '%' without two hex digits) gives no JSON.
                runCatching { URLDecoder.decode(tail, "UTF-8") }.getOrNull()?.trim()?.takeIf { it.startsWith("{") }
            }
            else -> {
                val start = raw.indexOf('{')
                val end = raw.lastIndexOf('}')
                if (start >= 0 && end > start) raw.substring(start, end + 1) else null
            }
        } ?: return null
        return runCatching { JSONObject(jsonText) }.getOrNull()
    }
}
