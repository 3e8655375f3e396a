/*
 * Builds the JSON body of a bind request and turns the server's reply into an AuraDeviceSummary,
 * throwing AuraAppException when the reply reports failure. toJson writes each trimmed, non-blank
 * field under both a long and a short key, then wraps the map with WireJson.envelope. deviceIdOf
 * reads the id back from such a body, and parseResult uses mapMessage to turn a failure code into
 * a user-facing message.
 */
package com.example.air_purifier.net

import com.example.air_purifier.mqtt.DeviceIds
import org.json.JSONObject

/** bind 请求体构建与绑定结果解析 */
object AuraBindPayload {
    /**
     * 构建 bind envelope；无法解析或为空的字段不写入 `p`。
     */
    fun toJson(
        deviceId: String? = null,
        deviceType: String? = null,
        name: String? = null,
        room: String? = null,
        accountUserId: String? = null,
        nowSec: Long = System.currentTimeMillis() / 1000L,
        requestId: String = newRequestId(nowSec),
    ): JSONObject {
        val p = JSONObject()
        // A null result from parseBindId becomes blank here, so an unparsable id leaves both keys
        // out of p.
        val did = DeviceIds.parseBindId(deviceId).orEmpty()
        if (did.isNotBlank()) {
            p.put("deviceId", did)
            p.put("did", did)
        }
        deviceType?.trim()?.takeIf { it.isNotBlank() }?.let { t ->
            p.put("type", t)
            p.put("ty", t)
        }
        name?.trim()?.takeIf { it.isNotBlank() }?.let {
            p.put("name", it)
            p.put("nm", it)
        }
        room?.trim()?.takeIf { it.isNotBlank() }?.let { r ->
            p.put("room", r)
            p.put("rm", r)
        }
        return WireJson.envelope("bind", p, requestId, accountUserId, nowSec).toJson()
    }

    fun deviceIdOf(body: JSONObject): String {
        val p = body.optJSONObject("p")
        // Prefers "deviceId" and falls back to "did"; gives an empty string when the body has no
        // "p" object.
        return p?.optString("deviceId").orEmpty().ifBlank { p?.optString("did").orEmpty() }
    }

    fun parseResult(json: JSONObject, fallbackName: String): AuraDeviceSummary {
        val p = json.optJSONObject("p")
        // The top-level "ok" wins over the one inside p; when neither is present the reply counts
        // as success.
        val ok = if (json.has("ok")) json.optBoolean("ok") else if (p?.has("ok") == true) p.optBoolean("ok") else true
        if (!ok) {
            // The code is taken from the first non-blank of msg, p.msg and error; when all three
            // are blank it becomes "already_bound".
            val code = json.optString("msg").ifBlank { p?.optString("msg").orEmpty() }
                .ifBlank { json.optString("error").ifBlank { "already_bound" } }
            throw AuraAppException(code, mapMessage(code), 409)
        }
        // The reply may carry no id at all, in which case the summary's deviceId is an empty
        // string.
        val did = json.optString("deviceId").ifBlank { json.optString("did") }
            .ifBlank { p?.optString("did").orEmpty() }
            .ifBlank { p?.optString("deviceId").orEmpty() }
        // The name is searched in top-level keys first, then in p, and ends at fallbackName when
        // every key is blank.
        val nm = json.optString("displayName")
            .ifBlank { json.optString("name") }
            .ifBlank { json.optString("nm") }
            .ifBlank { p?.optString("name").orEmpty() }
            .ifBlank { p?.optString("nm", fallbackName).orEmpty() }
            .ifBlank { fallbackName }
        return AuraDeviceSummary(
            deviceId = did,
            displayName = nm,
            model = json.optString("model", "AURA"),
            connectivity = json.optString("connectivity", "online"),
            role = json.optString("role", "owner"),
        )
    }

    /**
     * Codes are matched after trimming and lowercasing; other non-blank text is shown unchanged,
     * and blank text becomes the generic failure message.
     */
    fun mapMessage(codeOrDetail: String): String = when (codeOrDetail.trim().lowercase()) {
        "invalid_deviceid", "invalid_device_id" -> "设备标识无效"
        "already_bound" -> "该设备已被其他账号绑定"
        "auth_required" -> "请先登录后再绑定设备"
        else -> codeOrDetail.ifBlank { "绑定失败" }
    }

    /** `rid`：时间戳低 32 位，补足 8 位 hex */
    private fun newRequestId(nowSec: Long): String =
        (nowSec and 0xffffffffL).toString(16).padStart(8, '0')
}
