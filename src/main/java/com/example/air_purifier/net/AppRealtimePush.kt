/*
 * Classifies realtime push messages for the app. parse reads raw JSON text and drops voice-session
 * message types. It then unwraps the downlink through WireJson and maps its command to a Kind. For
 * state-like kinds it also picks a device hint and the object that holds view fields.
 * resolveDeviceId then matches such a hint against a device list by exact id, bind id or BSSID
 * form, using DeviceIds.
 */
package com.example.air_purifier.net

import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.mqtt.DeviceIds
import org.json.JSONObject

object AppRealtimePush {

    /**
     * Outer types that belong to the voice channel; parse returns null for them, so they never
     * reach push handling.
     */
    private val voiceTypes = setOf(
        "hello", "turn", "audio_end", "transcript",
        "message", "tts", "command", "turn_done", "error"
    )

    enum class Kind { HELLO_ACK, ST, TEL, FLT, LIST, SHARE }

    data class Parsed(
        val kind: Kind,
        val deviceHint: String = "",
        val params: JSONObject = JSONObject(),
        /** Object carrying `state`, `displayName` or `connectivity`, if any */
        val view: JSONObject? = null
    )

    fun parse(raw: String): Parsed? {
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val outerType = root.optString("type").trim().lowercase()
        if (outerType == "hello_ack") return Parsed(Kind.HELLO_ACK)
        if (outerType in voiceTypes) return null

        val downlink = WireJson.unwrapDownlink(root)
        val env = WireJson.parse(downlink)
        /**
         * The command comes from the envelope first, then from the outer type unless that is
         * "device" or "server", then from the downlink's own "cmd" field. For example,
         * {"type":"tel"} with no envelope cmd yields "tel", which becomes Kind.TEL.
         */
        val cmd = env?.cmd?.trim()?.lowercase().orEmpty()
            .ifBlank {
                when (outerType) {
                    "device", "server" -> ""
                    else -> outerType
                }
            }
            .ifBlank { downlink.optString("cmd").trim().lowercase() }

        /**
         * Any command not listed makes parse return null, so unknown pushes are ignored rather
         * than forced into a kind.
         */
        val kind = when (cmd) {
            "st", "ald", "ale", "als", "sna", "snl", "snr" -> Kind.ST
            "tel" -> Kind.TEL
            "flt" -> Kind.FLT
            "ls", "ub", "bind", "meta" -> Kind.LIST
            "sh" -> Kind.SHARE
            else -> return null
        }

        /**
         * Params fall back from the envelope to the downlink's "p" object and finally to an empty
         * object, so params is never null.
         */
        val params = env?.p ?: downlink.optJSONObject("p") ?: JSONObject()
        /**
         * List and share pushes skip the device hint and view lookup and keep their defaults.
         */
        if (kind == Kind.LIST || kind == Kind.SHARE) {
            return Parsed(kind, params = params)
        }

        val target = env?.targetId
        /**
         * A device-typed envelope's non-blank target wins, then the downlink's "did", then
         * "deviceId", then any non-blank target, and last an id taken from params.
         */
        val hint = when {
            env?.type == "device" && !target.isNullOrBlank() -> target
            downlink.optString("did").isNotBlank() -> downlink.optString("did")
            downlink.optString("deviceId").isNotBlank() -> downlink.optString("deviceId")
            !target.isNullOrBlank() -> target
            else -> WireJson.deviceIdOf(params)
        }

        /**
         * The downlink is checked before the root, so when both carry view fields the inner object
         * is used.
         */
        val view = when {
            downlink.has("state") || downlink.has("displayName") || downlink.has("connectivity") -> downlink
            root.has("state") || root.has("displayName") || root.has("connectivity") -> root
            else -> null
        }

        return Parsed(kind, deviceHint = hint, params = params, view = view)
    }

    /** Map a device hint to the matching [SmartDevice.id] in [devices]. */
    fun resolveDeviceId(hint: String, devices: List<SmartDevice>): String? {
        val h = hint.trim()
        if (h.isBlank()) return null
        val hBind = DeviceIds.parseBindId(h)
        val hBssid = DeviceIds.fromBssid(h)
        // The first matching device wins, and the result is that device's own id rather than the
        // hint.
        return devices.firstOrNull { d ->
            d.id.equals(h, ignoreCase = true) ||
                (hBind != null && (
                    d.id.equals(hBind, ignoreCase = true) ||
                        DeviceIds.parseBindId(d.id) == hBind ||
                        DeviceIds.parseBindId(d.deviceBssid) == hBind
                    )) ||
                (hBssid != null && (
                    DeviceIds.fromBssid(d.id) == hBssid ||
                        DeviceIds.fromBssid(d.deviceBssid) == hBssid
                    ))
        }?.id
    }
}
