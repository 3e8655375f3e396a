/*
 * Turns scanned QR text or a raw identifier into a device bind ID. parseQr tries its sources in a
 * fixed order and returns the first hit: a JSON object (the whole text, a URL-decoded data=
 * parameter, or the span between the outermost braces), then a quoted id key anywhere in the text,
 * then a query parameter named in idKeys, then the whole text. Candidates are checked with
 * DeviceIds.parseBindId or DeviceIds.fromBssid. normalize also accepts UUIDs and loose tokens. The
 * object holds only fixed regexes and a key list.
 */
package com.example.air_purifier.provision

import com.example.air_purifier.mqtt.DeviceIds

import java.net.URLDecoder
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * 从二维码/亮灯流程中解析设备稳定 ID。
 */
object DeviceBindIdParser {
    /**
     * Accepts only the 8-4-4-4-12 hex layout, in any letter case.
     */
    private val uuid = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /** 短字符串 ID（不含冒号）。 */
    private val looseId = Regex("^[0-9a-zA-Z._-]{6,64}$")

    /**
     * Order sets priority: both the JSON search and the query search loop over these keys first,
     * so "deviceId" wins over "mac" even when mac appears earlier in the text.
     */
    private val idKeys = listOf(
        "deviceId", "device_id", "did", "mac", "staMac", "sta_mac", "bssid",
    )

    /**
     * Checks run in order: BSSID form, then UUID, then loose token. Blank or null input gives
     * null. For example, "123456" is rejected, "1234567" is returned unchanged, and "ABC-def_1"
     * becomes "abc-def_1".
     */
    fun normalize(raw: String?): String? {
        val s = raw.orEmpty().trim()
        if (s.isEmpty()) return null
        DeviceIds.fromBssid(s)?.let { return it }
        if (uuid.matches(s)) {
            // UUID.toString gives lowercase canonical text, so UUIDs that differ only in case
            // normalize to the same value.
            return runCatching { UUID.fromString(s).toString() }.getOrNull()
        }
        // 纯 6 位数字不视为设备 ID
        if (s.all { it.isDigit() }) {
            if (s.length == 6) return null
        }
        if (looseId.matches(s)) return s.lowercase()
        return null
    }

    /**
     * Case-insensitive match that finds id keys in JSON-like text that failed to parse. It covers
     * only four keys and captures the first quoted value after one of them.
     */
    private val quotedId = Regex(
        "(?i)\"(?:deviceId|device_id|did|mac)\"\\s*:\\s*\"([^\"]+)\"",
    )

    /**
     * 解析产品侧二维码（JSON / data= 参数 / 纯文本 / URL query）。
     */
    fun parseQr(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        extractJson(s)?.let { json ->
            findIdInJson(json)?.let { return it }
        }
        // Values found this way go through parseBindId and fromBssid but not normalize, unlike
        // query values.
        quotedId.find(s)?.groupValues?.getOrNull(1)?.let { inner ->
            DeviceIds.parseBindId(inner)?.let { return it }
            DeviceIds.fromBssid(inner)?.let { return it }
        }
        extractQuery(s, idKeys)?.let { q ->
            DeviceIds.parseBindId(q)?.let { return it }
            normalize(q)?.let { return it }
        }
        return DeviceIds.parseBindId(s) ?: normalize(s)
    }

    /**
     * At each object, the direct id keys are tried in idKeys order through asBindId before any
     * child is searched. For example, {"info":{"mac":X}} finds nothing at the top level and then
     * searches "info" at depth 1. Nesting deeper than 6 is ignored, and a bare string counts only
     * if fromBssid accepts it.
     */
    private fun findIdInJson(value: Any?, depth: Int = 0): String? {
        if (value == null || depth > 6) return null
        when (value) {
            is JSONObject -> {
                // Names are compared ignoring case, so "DeviceID" matches "deviceId".
                val keys = value.keys().asSequence().toList()
                idKeys.forEach { wanted ->
                    keys.firstOrNull { it.equals(wanted, ignoreCase = true) }?.let { key ->
                        asBindId(value.opt(key))?.let { return it }
                    }
                }
                keys.forEach { key ->
                    findIdInJson(value.opt(key), depth + 1)?.let { return it }
                }
            }
            is JSONArray -> {
                for (i in 0 until value.length()) {
                    findIdInJson(value.opt(i), depth + 1)?.let { return it }
                }
            }
            is String -> {
                DeviceIds.fromBssid(value)?.let { return it }
            }
        }
        return null
    }

    private fun asBindId(value: Any?): String? {
        // JSONObject.NULL is treated as absent. Every other value is turned into text for
        // parseBindId.
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is String -> DeviceIds.parseBindId(value)
            is Number -> DeviceIds.parseBindId(value.toString())
            else -> DeviceIds.parseBindId(value.toString())
        }
    }

    private fun extractJson(raw: String): JSONObject? {
        val text = raw.trim()
        val jsonText = when {
            text.startsWith("{") -> text
            text.contains("data=", ignoreCase = true) -> {
                // Only the first data= is used, and its value ends at the next '&'. For example,
                // "?data=%7B%22did%22%3A%22a%22%7D&v=1" decodes to {"did":"a"}.
                var i = text.indexOf("data=", ignoreCase = true)
                var tail = text.substring(i + "data=".length)
                i = tail.indexOf('&')
                if (i >= 0) tail = tail.substring(0, i)
                // A malformed escape (a '%' without two hex digits) gives no JSON.
                runCatching { URLDecoder.decode(tail, "UTF-8") }.getOrNull()?.trim()?.takeIf { it.startsWith("{") }
            }
            else -> {
                // Takes the span from the first '{' to the last '}', which drops any text around
                // an embedded object.
                val start = text.indexOf('{')
                val end = text.lastIndexOf('}')
                if (start >= 0 && end > start) text.substring(start, end + 1) else null
            }
        } ?: return null
        // Text that is not valid JSON gives null instead of throwing.
        return runCatching { JSONObject(jsonText) }.getOrNull()
    }

    private fun extractQuery(raw: String, keys: List<String>): String? {
        // Text without '?' is read whole as a query, so a plain "did=abc" still works.
        val query = raw.substringAfter('?', raw).split('&')
        keys.forEach { key ->
            query.forEach { pair ->
                val idx = pair.indexOf('=')
                // Pairs with no '=' or an empty name are skipped.
                if (idx <= 0) return@forEach
                val name = pair.substring(0, idx)
                if (name.equals(key, ignoreCase = true)) {
                    // A value with a malformed escape is passed over.
                    val value = runCatching { URLDecoder.decode(pair.substring(idx + 1), "UTF-8") }.getOrNull()?.trim()
                    // A blank value does not stop the search; the next pair or key is tried.
                    if (!value.isNullOrBlank()) return value
                }
            }
        }
        return null
    }

}
