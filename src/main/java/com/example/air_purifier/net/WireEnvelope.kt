/*
 * Holds one protocol message and writes it as JSON, where msgId, cmd, p and ts are always present.
 */
package com.example.air_purifier.net

import org.json.JSONObject

/**
 * 线上传输的消息包络；业务对象放在 [p]。
 *
 * [type]、[targetId]、[hex] 为空白时不写入 JSON。
 */
data class WireEnvelope(
    val id: String,
    val cmd: String,
    val p: JSONObject,
    val ts: Long,
    val hex: String? = null,
    val type: String? = null,
    val targetId: String? = null,
) {
    /**
     * The id is written under the key msgId, which is the first key parseEnvelope reads back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("msgId", id)
        .apply {
            // Omitting blank values means a parsed copy gets null for them, not an empty string.
            if (!type.isNullOrBlank()) put("type", type)
            if (!targetId.isNullOrBlank()) put("targetId", targetId)
        }
        .put("cmd", cmd)
        .put("p", p)
        .put("ts", ts)
        .apply {
            if (!hex.isNullOrBlank()) put("hex", hex)
        }

    fun toJsonString(): String = toJson().toString()
}
