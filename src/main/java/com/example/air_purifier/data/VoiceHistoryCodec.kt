/*
 * Converts chat lines to and from a JSON array of objects with role, text and at fields. Reading
 * is lenient, so bad stored data yields fewer lines instead of an exception.
 */
package com.example.air_purifier.data

import org.json.JSONArray
import org.json.JSONObject

object VoiceHistoryCodec {
    fun toJson(list: List<VoiceChatLine>): String {
        val arr = JSONArray()
        list.forEach { line ->
            arr.put(
                JSONObject()
                    .put("role", line.role)
                    .put("text", line.text)
                    .put("at", line.atMillis)
            )
        }
        return arr.toString()
    }

    fun fromJson(raw: String?): List<VoiceChatLine> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON is caught and treated like missing data.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<VoiceChatLine>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("text").trim()
            // Non-object entries and entries whose trimmed text is blank are skipped. A missing
            // role defaults to assistant, and a missing at defaults to 0.
            if (text.isBlank()) continue
            out.add(
                VoiceChatLine(
                    role = o.optString("role", VoiceChatLine.ROLE_ASSISTANT),
                    text = text,
                    atMillis = o.optLong("at", 0L),
                )
            )
        }
        return out
    }
}
