/*
 * Turns a remote-control request into JSON for a device. toJson maps the control key and value to
 * a "set" command through toSetParams, then wraps it for the parsed device id with
 * WireJson.deviceEnvelope. That envelope is used only when its hex is non-blank; otherwise the raw
 * controlKey/value pair is sent. queryToJson builds a "get" envelope the same way but returns null
 * instead of falling back.
 */
package com.example.air_purifier.net

import com.example.air_purifier.mqtt.DeviceIds
import org.json.JSONObject

/**
 * 远控下行：可映射的控制项组 **set** envelope，否则回退为顶层 controlKey/value。
 */
object AuraCommandPayload {

    /**
     * deviceId 可解析且控制项可映射、envelope 带 hex 时返回 set envelope；否则降级为 controlKey/value。
     */
    fun toJson(
        deviceId: String,
        controlKey: String,
        value: Any?,
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject {
        val did = DeviceIds.parseBindId(deviceId)
        val set = toSetParams(controlKey, value)
        if (did != null && set != null) {
            val w = WireJson.deviceEnvelope(set.cmd, set.p, did, requestId, nowSec)
            if (!w.hex.isNullOrBlank()) return w.toJson()
        }
        // A null value is written as JSON null so the "value" key is still present.
        return JSONObject()
            .put("controlKey", controlKey)
            .put("value", value ?: JSONObject.NULL)
    }

    /** @return 无法映射时 null */
    internal fun toSetParams(controlKey: String, value: Any?): WireEnvelope? = when (controlKey) {
        "device.power" -> {
            // A value of the wrong type makes the key unmappable, which sends toJson to the
            // controlKey/value form.
            val on = value as? Boolean ?: return null
            WireEnvelope("", "set", JSONObject().put("on", on), 0L)
        }
        "purifier.level" -> {
            // Any Number is accepted and truncated by toInt, so 2.7 becomes level 2.
            val lv = (value as? Number)?.toInt() ?: return null
            WireEnvelope("", "set", JSONObject().put("level", lv), 0L)
        }
        "purifier.night_light" -> {
            val o = value as? JSONObject ?: return null
            // A missing "on" reads as false, and brightness is clamped, so 150 becomes 100.
            WireEnvelope(
                "",
                "set",
                JSONObject()
                    .put("nightLight", o.optBoolean("on"))
                    .put("nightLightBrightness", o.optInt("brightness").coerceIn(0, 100)),
                0L,
            )
        }
        "radar.install_mode" -> {
            val m = (value as? Number)?.toInt() ?: return null
            WireEnvelope("", "set", JSONObject().put("installMode", m), 0L)
        }
        else -> null
    }

    /**
     * `get` 查询，`p:{scope}`，scope 默认 all。
     *
     * @return deviceId 无法解析或 envelope 无 hex 时 null
     */
    fun queryToJson(
        deviceId: String,
        scope: String = "all",
        nowSec: Long = ProtocolIds.unixSeconds(),
        requestId: String = ProtocolIds.newId(),
    ): JSONObject? {
        val did = DeviceIds.parseBindId(deviceId) ?: return null
        val w = WireJson.deviceEnvelope("get", JSONObject().put("scope", scope), did, requestId, nowSec)
        return if (!w.hex.isNullOrBlank()) w.toJson() else null
    }
}
