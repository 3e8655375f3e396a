/*
 * Builds the JSON requests for share operations (invite, act on a share, list) and reads shares
 * back out of replies. Each builder wraps its payload with WireJson.envelope under type "sh",
 * adding a request id, account id and seconds timestamp that default to fresh values. The readers
 * accept flat or p-nested replies and long or short key names, and pass every share object through
 * shareFromWire so that phones, permissions, statuses and times are normalised the same way.
 */
package com.example.air_purifier.net

import com.example.air_purifier.data.DeviceShare
import com.example.air_purifier.data.SharePermission
import com.example.air_purifier.data.ShareStatus
import com.example.air_purifier.mqtt.DeviceIds
import org.json.JSONArray
import org.json.JSONObject

object AuraSharePayload {
    /**
     * Device ids go through DeviceIds.parseBindId and fall back to the trimmed lowercase input.
     * VIEW is sent as "view" and any other permission as "ctl", which shareFromWire reads back as
     * CONTROL through its default branch.
     */
    fun invite(
        deviceId: String,
        memberPhone: String,
        permission: SharePermission,
        accountUserId: String? = null,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject = WireJson.envelope(
        "sh",
        JSONObject()
            .put("action", "inv")
            .put("deviceId", DeviceIds.parseBindId(deviceId) ?: deviceId.trim().lowercase())
            .put("memberPhone", toE164(memberPhone))
            .put("permission", if (permission == SharePermission.VIEW) "view" else "ctl"),
        requestId = requestId,
        accountUserId = accountUserId,
        nowSec = nowSec,
    ).toJson()

    /**
     * The action string and share id are sent unchanged, with no checking.
     */
    fun act(
        action: String,
        shareId: String,
        accountUserId: String? = null,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject = WireJson.envelope(
        "sh",
        JSONObject()
            .put("action", action)
            .put("shareId", shareId),
        requestId = requestId,
        accountUserId = accountUserId,
        nowSec = nowSec,
    ).toJson()

    fun list(
        accountUserId: String? = null,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject = WireJson.envelope(
        "sh",
        JSONObject().put("action", "list"),
        requestId = requestId,
        accountUserId = accountUserId,
        nowSec = nowSec,
    ).toJson()

    /**
     * A top-level ok wins over one inside p, and a reply that carries neither counts as success.
     */
    fun isOk(json: JSONObject): Boolean {
        val p = json.optJSONObject("p")
        if (json.has("ok")) return json.optBoolean("ok")
        if (p?.has("ok") == true) return p.optBoolean("ok")
        return true
    }

    /**
     * Tries top-level msg, then p.msg, then failCode, so the result is empty when the reply has
     * none of these.
     */
    fun failMessage(json: JSONObject): String {
        val p = json.optJSONObject("p")
        val msg = json.optString("msg").ifBlank { p?.optString("msg") ?: "" }
        return msg.ifBlank { failCode(json) }
    }

    fun failCode(json: JSONObject): String {
        val p = json.optJSONObject("p")
        // The order is top-level code, then p.code, then top-level error.
        return json.optString("code").ifBlank { p?.optString("code") ?: "" }.ifBlank { json.optString("error") }
    }

    fun shareOf(json: JSONObject): DeviceShare? {
        val p = json.optJSONObject("p")
        // Prefers p.sh, then top-level sh, then p itself. When sh is an array, optJSONObject
        // yields null and the next source is tried.
        val sh = p?.optJSONObject("sh") ?: json.optJSONObject("sh") ?: p
        return sh?.let { shareFromWire(it) }
    }

    fun sharesOf(json: JSONObject): List<DeviceShare> {
        // Without p, the reply itself is searched. Shares from an sh object, an sh array and a
        // list array are joined in that order, with no deduplication.
        val p = json.optJSONObject("p") ?: json
        val out = mutableListOf<DeviceShare>()
        p.optJSONObject("sh")?.let { shareFromWire(it)?.let(out::add) }
        appendArray(p.optJSONArray("sh"), out)
        appendArray(p.optJSONArray("list"), out)
        return out
    }

    fun shareFromWire(o: JSONObject): DeviceShare? {
        val shareId = o.optString("shareId").ifBlank { o.optString("sid") }.ifBlank { o.optString("id") }
        val deviceId = o.optString("deviceId").ifBlank { o.optString("did") }
        // An entry that lacks a share id (shareId, sid or id) or a device id is dropped rather
        // than filled in.
        if (shareId.isBlank() || deviceId.isBlank()) return null
        // A missing or unknown permission falls back to CONTROL below, and a missing or unknown
        // status to PENDING.
        val perm = o.optString("permission").ifBlank { o.optString("perm") }.lowercase()
        val status = o.optString("status").ifBlank { o.optString("ss") }.lowercase()
        return DeviceShare(
            id = shareId,
            deviceId = DeviceIds.parseBindId(deviceId) ?: deviceId,
            deviceName = o.optString("deviceName").ifBlank { o.optString("dn") },
            ownerPhone = toE164(o.optString("ownerPhone").ifBlank { o.optString("oph") }),
            ownerName = o.optString("ownerName").ifBlank { o.optString("onm") },
            memberPhone = toE164(o.optString("memberPhone").ifBlank { o.optString("mph") }),
            memberName = o.optString("memberName").ifBlank { o.optString("mnm") },
            permission = when (perm) {
                "control" -> SharePermission.CONTROL
                "view" -> SharePermission.VIEW
                else -> SharePermission.CONTROL
            },
            status = when (status) {
                "accepted" -> ShareStatus.ACCEPTED
                "rejected" -> ShareStatus.REJECTED
                "revoked" -> ShareStatus.REVOKED
                else -> ShareStatus.PENDING
            },
            createdAt = wireTimeMs(o.optLong("createdAt", o.optLong("cat", 0L))),
        )
    }

    private fun toE164(phone: String): String {
        val p = phone.trim().replace(" ", "")
        if (p.isBlank() || p.startsWith("+")) return p
        // Only spaces are stripped, and blank or "+"-prefixed numbers pass through unchanged. An
        // 11-digit number starting with 1 gains +86, so "123 4567 8901" becomes "+8612345678901";
        // any other form is left as it is.
        return if (p.matches(Regex("^1\\d{10}$"))) "+86$p" else p
    }

    private fun wireTimeMs(raw: Long): Long {
        // A missing or non-positive time becomes the current time, so such shares look newly
        // created.
        if (raw <= 0L) return System.currentTimeMillis()
        // Values under 10^12 are taken as seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms.
        return if (raw < 1_000_000_000_000L) raw * 1000L else raw
    }

    private fun appendArray(arr: JSONArray?, out: MutableList<DeviceShare>) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            // Non-object elements and entries that shareFromWire rejects are skipped without
            // error.
            arr.optJSONObject(i)?.let { shareFromWire(it)?.let(out::add) }
        }
    }
}
