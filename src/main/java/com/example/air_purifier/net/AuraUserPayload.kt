/*
 * Builds the request bodies for logout, display-name update, device metadata and unbind. Each one
 * is wrapped by WireJson.envelope with a request id and seconds timestamp that default to fresh
 * values. mergeResult flattens enveloped replies so that callers can read their fields from a
 * single level.
 */
package com.example.air_purifier.net

import com.example.air_purifier.mqtt.DeviceIds
import org.json.JSONObject

object AuraUserPayload {
    fun logout(
        accountUserId: String? = null,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject = WireJson.envelope(
        "lo",
        JSONObject(),
        requestId = requestId,
        accountUserId = accountUserId,
        nowSec = nowSec,
    ).toJson()

    /**
     * The name is trimmed but not checked, so a blank name is sent as an empty string.
     */
    fun loginUpdate(
        displayName: String,
        accountUserId: String? = null,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject = WireJson.envelope(
        "login",
        JSONObject()
            .put("op", "up")
            .put("name", displayName.trim()),
        requestId = requestId,
        accountUserId = accountUserId,
        nowSec = nowSec,
    ).toJson()

    fun meta(
        deviceId: String,
        name: String? = null,
        room: String? = null,
        favorite: Boolean? = null,
        accountUserId: String? = null,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject {
        val p = JSONObject().put("deviceId", DeviceIds.parseBindId(deviceId) ?: deviceId.trim().lowercase())
        // Only non-null, non-blank fields are added, so this call cannot clear a name or room. A
        // name is written under both name and displayName.
        name?.trim()?.takeIf { it.isNotBlank() }?.let {
            p.put("name", it)
            p.put("displayName", it)
        }
        room?.trim()?.takeIf { it.isNotBlank() }?.let { p.put("room", it) }
        // favorite is sent whenever it is given, including when it is false.
        favorite?.let { p.put("favorite", it) }
        return WireJson.envelope(
            "meta",
            p,
            requestId = requestId,
            accountUserId = accountUserId,
            nowSec = nowSec,
        ).toJson()
    }

    /**
     * Sends the re-auth token unchanged together with the fixed confirmation "RELEASE".
     * revokeShares defaults to true.
     */
    fun unbind(
        deviceId: String,
        reauthToken: String,
        accountUserId: String? = null,
        revokeShares: Boolean = true,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject = WireJson.envelope(
        "ub",
        JSONObject()
            .put("deviceId", DeviceIds.parseBindId(deviceId) ?: deviceId.trim().lowercase())
            .put("revokeShares", revokeShares)
            .put("reauthToken", reauthToken)
            .put("confirmation", "RELEASE"),
        requestId = requestId,
        accountUserId = accountUserId,
        nowSec = nowSec,
    ).toJson()

    /**
     * 成功回包统一信封：业务字段多在 [p]，少数字段仍在顶层（如 userId）。
     */
    fun mergeResult(json: JSONObject): JSONObject {
        // When the envelope cannot be parsed, the input object itself is returned rather than a
        // copy.
        val env = WireJson.parse(json) ?: return json
        val out = JSONObject()
        json.keys().forEach { k -> out.put(k, json.get(k)) }
        // Payload keys are written after the top-level ones, so a payload field overwrites a
        // top-level field of the same name.
        env.p.keys().forEach { k -> out.put(k, env.p.get(k)) }
        // The short keys fill in only when the long key is blank, so a payload of {"name":"A"}
        // with no displayName yields displayName "A".
        if (out.optString("displayName").isBlank() && env.p.has("name")) {
            out.put("displayName", env.p.optString("name"))
        }
        if (out.optString("userId").isBlank() && env.p.has("uid")) {
            out.put("userId", env.p.optString("uid"))
        }
        return out
    }
}
