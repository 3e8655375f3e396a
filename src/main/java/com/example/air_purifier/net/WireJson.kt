/*
 * Builds outgoing envelopes for the server or a device, and parses incoming JSON back into
 * WireEnvelope. Parsing passes through unwrapDownlink to lift a nested data object, then
 * parseEnvelope to accept alternate key names. It then passes through hydrateHex, which lets a
 * decodable HEX frame override cmd and payload fields. It also gives alarms and permissions their
 * wire forms.
 */
package com.example.air_purifier.net

import com.example.air_purifier.data.DeviceAlarm
import org.json.JSONArray
import org.json.JSONObject

object WireJson {
    /**
     * The envelope is addressed to the server. A null or blank accountUserId gives no targetId, so
     * toJson leaves it out, and hex is never set.
     */
    fun envelope(
        cmd: String,
        p: JSONObject = JSONObject(),
        requestId: String = ProtocolIds.newId(),
        accountUserId: String? = null,
        nowSec: Long = ProtocolIds.unixSeconds(),
    ): WireEnvelope = WireEnvelope(
        id = requestId,
        cmd = cmd,
        p = p,
        ts = nowSec,
        type = WirePeer.SERVER,
        targetId = accountUserId?.trim()?.takeIf { it.isNotBlank() },
    )

    /** 发往设备：把命令编码成 HEX 帧放进 envelope.hex，目标为设备 [mac]。 */
    fun deviceEnvelope(
        cmd: String,
        p: JSONObject,
        mac: String,
        id: String = ProtocolIds.newId(),
        ts: Long = ProtocolIds.unixSeconds(),
    ): WireEnvelope = WireEnvelope(
        id = id,
        cmd = cmd,
        p = p,
        ts = ts,
        hex = DeviceHexFrame.encodeToHexOrNull(cmd, mac, id, p, ts),
        type = WirePeer.DEVICE,
        targetId = mac,
    )

    /**
     * Malformed JSON text returns null instead of throwing.
     */
    fun parse(raw: String): WireEnvelope? = runCatching { JSONObject(raw) }.getOrNull()?.let { parse(it) }

    fun parse(obj: JSONObject): WireEnvelope? = parseEnvelope(unwrapDownlink(obj))

    /**
     * 兼容 `{ ..., type: "device" | "server", data: { cmd, p, ts, hex } }` 这种外壳：
     * 外层没有 cmd 时返回 `data` 作为内层包，否则原样返回。
     */
    fun unwrapDownlink(obj: JSONObject): JSONObject {
        val type = obj.optString("type").trim().lowercase()
        // The type is trimmed and lowercased before the check, so " Server " also unwraps.
        if (type == WirePeer.DEVICE || type == WirePeer.SERVER) {
            val data = obj.optJSONObject("data")
            if (data != null && obj.optString("cmd").isBlank()) return data
        }
        return obj
    }

    private fun parseEnvelope(obj: JSONObject): WireEnvelope? {
        // A missing or blank cmd rejects the whole message with null.
        val cmd = obj.optString("cmd").takeIf { it.isNotBlank() } ?: return null
        // Falls back from msgId to id, then to a fresh random id, so the result always has an id.
        val id = obj.optString("msgId").ifBlank { obj.optString("id") }.ifBlank { ProtocolIds.newId() }
        val p = obj.optJSONObject("p") ?: JSONObject()
        // An existing but non-numeric ts yields 0 from optLong. hydrateHex then replaces that 0
        // with the frame's ts.
        val ts = if (obj.has("ts")) obj.optLong("ts") else ProtocolIds.unixSeconds()
        val hex = obj.optString("hex").takeIf { it.isNotBlank() }
        val type = obj.optString("type").trim().takeIf { it.isNotBlank() }
        val targetId = obj.optString("targetId").ifBlank { obj.optString("target_id") }
            .trim().takeIf { it.isNotBlank() }
        return hydrateHex(
            WireEnvelope(id = id, cmd = cmd, p = p, ts = ts, hex = hex, type = type, targetId = targetId),
        )
    }

    /**
     * 若 [WireEnvelope.hex] 能解析为 HEX 帧，以帧内业务字段为准、wire 侧 [WireEnvelope.p] 只补缺失的键，
     * 并把 cmd/ts/mac 等补齐为帧里的值；否则原样返回。
     */
    fun hydrateHex(env: WireEnvelope): WireEnvelope {
        val hex = env.hex ?: return env
        val frame = DeviceHexFrame.decodeHex(hex) ?: return env
        val mergedP = JSONObject()
        copyKeys(frame.p, mergedP)
        // Frame keys are copied first, so they win. For example, frame p {mode:2} and wire p
        // {mode:1, sn:5} merge to {mode:2, sn:5}.
        copyKeys(env.p, mergedP, onlyMissing = true)
        // The frame mac becomes deviceId only when none of the three keys that deviceIdOf reads is
        // present.
        if (!mergedP.has("deviceId") && !mergedP.has("did") && !mergedP.has("mac")) {
            mergedP.put("deviceId", frame.mac)
        }
        // env.ts is kept only when positive, a null type becomes device, and a null or blank
        // targetId takes the frame mac.
        return env.copy(
            cmd = frame.cmd,
            p = mergedP,
            ts = if (env.ts > 0L) env.ts else frame.ts,
            hex = frame.hex,
            type = env.type ?: WirePeer.DEVICE,
            targetId = env.targetId?.takeIf { it.isNotBlank() } ?: frame.mac,
        )
    }

    private fun copyKeys(from: JSONObject, to: JSONObject, onlyMissing: Boolean = false) {
        val it = from.keys()
        while (it.hasNext()) {
            val k = it.next()
            // With onlyMissing set, keys already in the target are kept, so the source copied
            // first has priority.
            if (onlyMissing && to.has(k)) continue
            to.put(k, from.get(k))
        }
    }

    /**
     * Returns the first non-blank of deviceId, did or mac, or an empty string if none is set.
     */
    fun deviceIdOf(p: JSONObject): String =
        p.optString("deviceId").ifBlank { p.optString("did") }.ifBlank { p.optString("mac") }

    fun alarmToWire(alarm: DeviceAlarm): JSONObject {
        val days = JSONArray().apply {
            // Days are sorted so that equal day collections always serialize in the same order.
            alarm.days.sorted().forEach { put(it) }
        }
        return JSONObject()
            .put("id", alarm.id)
            .put("enabled", alarm.enabled)
            .put("hour", alarm.hour)
            .put("minute", alarm.minute)
            .put("label", alarm.label)
            .put("days", days)
            .put("sound", alarm.soundEnabled)
            .put("purifier", alarm.purifierEnabled)
            .put("purifierLevel", alarm.purifierMode)
            .put("nightLight", alarm.nightLightEnabled)
            .put("nightLightBrightness", alarm.nightLightBrightness)
            .apply {
                if (alarm.soundName.isNotBlank()) put("soundName", alarm.soundName)
            }
    }

    /**
     * A control flag of true maps to ctl, and false maps to view.
     */
    fun permWire(control: Boolean): String = if (control) "ctl" else "view"
}
