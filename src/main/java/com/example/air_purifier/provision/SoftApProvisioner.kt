/*
 * Provisions a device through its own Wi‑Fi hotspot. The flow checks the inputs and that the phone
 * is on the hotspot, reads the device id, submits the home Wi‑Fi credentials, waits, and then asks
 * the device to leave setup mode. The first problem at any step returns a failed ProvisionResult
 * with a user-facing message, so each later request runs only after the earlier ones succeed.
 * Every request goes through httpCall, which is bound to the hotspot Network when one is found and
 * logs the status and body. parseJsonSuccess turns a response into ok plus a message, and
 * isLikelyApGone lets a dropped exit request still count as success.
 */
package com.example.air_purifier.provision

import android.content.Context
import android.net.Network
import android.util.Log
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.net.AppCommLog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 手机连上设备热点后，通过固件 HTTP API 完成配网。
 *
 * 1. GET /device-id — 确认在设备 AP 上并读取 deviceId
 * 2. POST /submit  — 提交家庭 Wi‑Fi
 * 3. POST /exit    — 退出配网模式
 *
 * SSID 需少于 33 个字符；密码达到 65 个字符时按空密码提交。
 */
class SoftApProvisioner {

    suspend fun provision(
        context: Context,
        homeSsid: String,
        homePassword: String,
        expectedSoftApName: String? = null,
        deviceType: DeviceType? = null
    ): ProvisionResult = withContext(Dispatchers.IO) {
        val host = WifiInfoHelper.SOFT_AP_HTTP_HOST
        val ssid = homeSsid.trim()
        if (ssid.isEmpty()) {
            return@withContext ProvisionResult(
                false,
                message = "请填写家中 Wi-Fi 名称"
            )
        }
        // MAX_SSID_LEN is 33, so at most 32 trimmed characters are accepted, and a 33-character
        // name is rejected here.
        if (ssid.length >= MAX_SSID_LEN) {
            return@withContext ProvisionResult(
                false,
                message = "Wi-Fi 名称过长（需少于 $MAX_SSID_LEN 个字符）"
            )
        }
        // The password is not rejected when too long: 64 characters pass unchanged, while 65 or
        // more are silently replaced by an empty string before submitting.
        val password = if (homePassword.length >= MAX_PASSWORD_LEN) "" else homePassword

        // The connected network is read only to name the current SSID in the failure message
        // below.
        val connected = WifiInfoHelper.getConnectedWifi(context)
        if (!WifiInfoHelper.isOnDeviceHotspot(context, expectedSoftApName, deviceType)) {
            val currentSsid = connected?.ssid.orEmpty()
            val prefix = WifiInfoHelper.deviceHotspotPrefix(deviceType)
            // The cases are checked in order. A known hotspot prefix with no current SSID comes
            // first, then a known prefix, then no SSID at all, and last a generic switch hint,
            // which adds the expected hotspot name when one was given.
            val message = when {
                prefix != null && currentSsid.isBlank() ->
                    context.getString(R.string.ap_connect_prefix_hotspot, prefix)
                prefix != null ->
                    context.getString(R.string.ap_need_prefix_hotspot, currentSsid, prefix)
                currentSsid.isBlank() ->
                    context.getString(R.string.ap_connect_hotspot_first)
                else -> {
                    val qrHint = if (!expectedSoftApName.isNullOrBlank()) {
                        "，扫码设备热点为「$expectedSoftApName」"
                    } else {
                        ""
                    }
                    context.getString(R.string.ap_switch_to_hotspot, currentSsid) + qrHint
                }
            }
            return@withContext ProvisionResult(false, message = message)
        }

        // 通过设备热点所在的 Network 发起请求
        val apNetwork = WifiInfoHelper.findSoftApNetwork(context)

        // The id counts only when the body parses and the status is 200..399. A parse result of
        // null or an out-of-range status returns early, and any thrown exception appends its
        // message, or its class name when there is no message.
        val deviceId = try {
            val response = httpGet("http://$host${SoftApDeviceId.PATH}", apNetwork, CONNECT_TIMEOUT_MS)
            SoftApDeviceId.parse(response.body)?.takeIf { response.code in 200..399 }
                ?: return@withContext ProvisionResult(
                    false,
                    message = context.getString(R.string.ap_device_id_failed)
                )
        } catch (e: Exception) {
            return@withContext ProvisionResult(
                false,
                message = context.getString(R.string.ap_device_id_failed) +
                    "（${e.message ?: e.javaClass.simpleName}）"
            )
        }
        Log.i(TAG, "GET http://$host${SoftApDeviceId.PATH} deviceId=$deviceId")

        // The SSID here is the trimmed one, and the password may already be blanked by the length
        // rule above.
        val submitBody = submitBody(ssid, password)
        Log.i(TAG, "POST http://$host$SUBMIT_PATH ssidLen=${ssid.length} network=$apNetwork")
        try {
            val response = httpPost("http://$host$SUBMIT_PATH", submitBody, apNetwork, READ_TIMEOUT_MS)
            // Success needs both a 200..399 status and a JSON field "success" that is true, so a
            // 200 reply without that field still fails.
            val outcome = parseJsonSuccess(response, "AP 配网失败")
            if (!outcome.ok) {
                return@withContext ProvisionResult(false, message = outcome.message)
            }
        } catch (e: Exception) {
            return@withContext ProvisionResult(
                false,
                message = "AP 配网失败：${e.message ?: e.javaClass.simpleName}（http://$host$SUBMIT_PATH）"
            )
        }

        // 稍等片刻后再请求退出配网模式
        delay(EXIT_DELAY_MS)
        val exitUrl = "http://$host$EXIT_PATH"
        Log.i(TAG, "POST $exitUrl")
        try {
            // This uses the shorter exit read timeout rather than READ_TIMEOUT_MS, because the
            // device may close its hotspot while handling this request.
            val response = httpPost(exitUrl, body = null, apNetwork, EXIT_READ_TIMEOUT_MS)
            val outcome = parseJsonSuccess(response, "已保存「$ssid」，但未能退出配网模式")
            if (!outcome.ok) {
                return@withContext ProvisionResult(false, message = outcome.message)
            }
        } catch (e: Exception) {
            // Only an IOException whose message looks like a dropped connection is ignored, and in
            // that case the flow still ends in success. Any other failure reports that the
            // credentials were saved but setup mode was not exited.
            if (!isLikelyApGone(e)) {
                return@withContext ProvisionResult(
                    false,
                    message = "已保存「$ssid」，但未能退出配网模式：${e.message ?: e.javaClass.simpleName}"
                )
            }
            Log.i(TAG, "POST $exitUrl dropped after StopConfigAp: ${e.message}")
        }

        // The same deviceId value fills both deviceId and deviceBssid.
        ProvisionResult(
            success = true,
            deviceId = deviceId,
            deviceBssid = deviceId,
            message = "设备已连接「$ssid」并退出配网模式"
        )
    }

    /**
     * message is empty when ok is true and holds the user-facing text otherwise.
     */
    private data class JsonOutcome(val ok: Boolean, val message: String)

    /**
     * If the body is not valid JSON, json is null and the outcome fails. The detail falls back
     * from the "error" field to the raw body and then to the status, so a 500 reply with an empty
     * body gives "prefix：HTTP 500".
     */
    private fun parseJsonSuccess(response: HttpTextResponse, failPrefix: String): JsonOutcome {
        val json = runCatching { JSONObject(response.body) }.getOrNull()
        val success = json?.optBoolean("success", false) ?: false
        val ok = response.code in 200..399 && success
        if (!ok) {
            val detail = json?.optString("error").orEmpty().ifBlank {
                response.body.ifBlank { "HTTP ${response.code}" }
            }
            return JsonOutcome(false, "$failPrefix：$detail")
        }
        return JsonOutcome(true, "")
    }

    /** StopConfigAp 后热点已关闭，socket 常见断开 */
    private fun isLikelyApGone(e: Exception): Boolean {
        // The check matches substrings of the lowercased message, so only IOExceptions can
        // qualify, and one with no message never matches.
        if (e !is IOException) return false
        val msg = e.message.orEmpty().lowercase()
        return "reset" in msg ||
            "broken pipe" in msg ||
            "econnreset" in msg ||
            "connection closed" in msg ||
            "connection abort" in msg ||
            "software caused connection abort" in msg ||
            "end of stream" in msg
    }

    private data class HttpTextResponse(val code: Int, val body: String)

    private fun httpGet(urlString: String, network: Network?, readTimeoutMs: Int): HttpTextResponse {
        return httpCall("GET", urlString, null, network, readTimeoutMs)
    }

    private fun httpPost(urlString: String, body: String?, network: Network?, readTimeoutMs: Int): HttpTextResponse {
        return httpCall("POST", urlString, body, network, readTimeoutMs)
    }

    /**
     * The connect timeout is always CONNECT_TIMEOUT_MS, while the read timeout is set per call.
     * Output is enabled only when there is a body, so the exit POST sends no content.
     */
    private fun httpCall(
        method: String,
        urlString: String,
        body: String?,
        network: Network?,
        readTimeoutMs: Int
    ): HttpTextResponse {
        val connection = openConnection(urlString, network)
        connection.requestMethod = method
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = readTimeoutMs
        connection.instanceFollowRedirects = true
        connection.doInput = true
        connection.doOutput = body != null
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json")
        }
        try {
            if (body != null) {
                connection.outputStream.use { out ->
                    out.write(body.toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode sends the request. For statuses outside 2xx the error stream is
            // read, falling back to the input stream when that is null, and an IOException thrown
            // there reaches the caller.
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            val text = stream?.bufferedReader()?.readText().orEmpty()
            Log.i(TAG, "$method $urlString -> $code $text")
            AppCommLog.addTraffic("SoftAP", "$method $urlString -> $code $text")
            return HttpTextResponse(code, text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * When a Network is given, it opens the connection through that network, so requests reach the
     * hotspot even if the system default route is another network.
     */
    private fun openConnection(urlString: String, network: Network?): HttpURLConnection {
        val url = URL(urlString)
        return if (network != null) {
            network.openConnection(url)
        } else {
            url.openConnection()
        } as HttpURLConnection
    }

    companion object {
        private const val TAG = "SoftApProvisioner"

        const val SUBMIT_PATH = "/submit"
        const val EXIT_PATH = "/exit"
        /**
         * These are exclusive limits: the SSID must be shorter than 33 characters, and a password
         * of 65 or more characters becomes empty.
         */
        const val MAX_SSID_LEN = 33
        const val MAX_PASSWORD_LEN = 65

        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val READ_TIMEOUT_MS = 25_000
        private const val EXIT_READ_TIMEOUT_MS = 8_000
        private const val EXIT_DELAY_MS = 1_000L

        /** 在线判定：connectivity=online / online=true / ol=true */
        fun isDeviceOnline(json: JSONObject): Boolean {
            if (json.optString("connectivity").equals("online", ignoreCase = true)) return true
            if (json.has("online") && json.optBoolean("online")) return true
            if (json.has("ol") && json.optBoolean("ol")) return true
            return false
        }

        /**
         * For example, ssid "Home" and password "pw" give a JSON object with those two fields plus
         * apsta_connect set to true. JSONObject escapes any quotes found in the values.
         */
        fun submitBody(ssid: String, password: String): String =
            JSONObject().apply {
                put("ssid", ssid)
                put("password", password)
                put("apsta_connect", true)
            }.toString()
    }
}
