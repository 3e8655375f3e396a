/*
 * Turns ISO-8601 timestamp strings into epoch milliseconds by trying fixed patterns in turn. It
 * also maps free-form connectivity strings onto three fixed values.
 */
package com.example.air_purifier.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object AuraTime {
    private val utc: TimeZone = TimeZone.getTimeZone("UTC")
    /**
     * Tried in this order; the XXX forms read offsets such as +05:30 whole, the X forms hour-only
     * ones such as +08.
     */
    private val patterns = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
    )

    /**
     * Returns null for null, blank or unmatched input. The first pattern that parses wins, so
     * input without fractional seconds fails the .SSS forms and falls through.
     */
    fun parseMillis(iso: String?): Long? {
        val value = iso?.trim().orEmpty()
        if (value.isEmpty()) return null
        for (pattern in patterns) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = utc
                    // Strict parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over.
                    isLenient = false
                }.parse(value)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Trims and lowercases before matching, so " Online " yields "online"; anything else,
     * including null, yields fallback.
     */
    fun normalizeConnectivity(raw: String?, fallback: String = "offline"): String {
        return when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "online" -> "online"
            "offline" -> "offline"
            "unknown" -> "unknown"
            else -> fallback
        }
    }
}
