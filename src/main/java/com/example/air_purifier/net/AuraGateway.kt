/*
 * Sends device and account commands as JSON envelopes over HTTPS on one background thread, and
 * passes realtime messages on from the WebSocket client. Every parsed WebSocket frame and every
 * non-null HTTPS reply goes to the single onEnvelope callback, so callers set it before making
 * requests or connecting. Device commands are wrapped by WireJson.deviceEnvelope for the given MAC
 * and dropped with an error log when that wrapper has no hex; account commands are wrapped with
 * the current user id. URLs are derived again from AuraEndpoints on each request, so toggling LAN
 * debug affects the next request without rebuilding the gateway.
 */
package com.example.air_purifier.net

import android.content.Context
import android.util.Log

import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.SharePermission

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/**
 * 端侧网关：设备与用户请求走 HTTPS，实时消息走 WebSocket。
 */
class AuraGateway(
    context: Context,
    private val tokenProvider: () -> String,
    private val userIdProvider: () -> String? = { null },
) {
    private val appContext = context.applicationContext
    // A single worker runs requests one at a time in the order they are submitted, so a later
    // command cannot overtake an earlier one. The thread is a daemon, so it does not keep the
    // process alive.
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "").apply { isDaemon = true } }

    private val https = AuraHttpsClient()
    private val ws = AuraWsClient()

    /** WebSocket 连接状态。 */
    val connectionState: StateFlow<CloudConnectionState> = ws.state

    // This is called for WebSocket frames on whatever thread AuraWsClient uses, and on the io
    // thread for HTTPS replies, so handlers must cope with either thread.
    var onEnvelope: ((WireEnvelope) -> Unit)? = null

    init {
        // Frames that WireJson cannot parse are dropped without logging.
        ws.onText = { text ->
            val env = WireJson.parse(text)
            if (env != null) {
                Log.i(TAG, "${env.cmd} msgId=${env.id}")
                onEnvelope?.invoke(env)
            }
        }
    }

    fun connectRealtime() {
        val url = AuraEndpoints.voiceWsUrl(appContext)
        // The token is read once here and passed as a value when the connection is made.
        ws.connect(url, tokenProvider())
    }

    fun disconnectRealtime() = ws.disconnect()

    // ── 设备（http）─────────────────────────────────────────────────────────
    fun setPower(mac: String, on: Boolean) = postDevice(mac, "set", JSONObject().put("", on))
    fun setLevel(mac: String, level: Int) = postDevice(mac, "set", JSONObject().put("level", level))
    fun setInstallMode(mac: String, mode: Int) = postDevice(mac, "set", JSONObject().put("installMode", mode))
    // Brightness is clamped before it is sent, so 150 is sent as 100 and -5 as 0.
    fun setNightLight(mac: String, on: Boolean, brightness: Int) =
        postDevice(
            mac,
            "set",
            JSONObject()
                .put("nightLight", on)
                .put("nightLightBrightness", brightness.coerceIn(0, 100)),
        )

    fun query(mac: String, target: String = "all") =
        postDevice(mac, "get", JSONObject().put("scope", target))

    // This sends a GET for device state instead of posting an envelope. A non-null result goes to
    // onEnvelope first and then to onResult, both on the io thread.
    fun refresh(mac: String, onResult: ((WireEnvelope) -> Unit)? = null) {
        io.execute {
            val env = https.getJson(AuraEndpoints.deviceUrl(AuraEndpoints.httpsBase(appContext), mac), tokenProvider())
            env?.let { onEnvelope?.invoke(it); onResult?.invoke(it) }
        }
    }

    fun factoryReset(mac: String) =
        postDevice(mac, "", JSONObject().put("", true))

    fun alarmUpsert(mac: String, alarm: DeviceAlarm) =
        postDevice(
            mac,
            "",
            JSONObject().put("alarms", WireJson.alarmToWire(alarm)),
        )

    fun alarmDelete(mac: String, alarmId: String) =
        postDevice(
            mac,
            "",
            JSONObject().put("", alarmId),
        )

    fun alarmEnable(mac: String, alarmId: String, enabled: Boolean) =
        postDevice(
            mac,
            "",
            JSONObject().put("", alarmId).put("enabled", enabled),
        )

    /** VOC 检测控制：优先经 WS 发送，发送失败时回落 HTTPS。 */
    fun voc(mac: String, start: Boolean) {
        // This envelope is built only to check for hex and to send over WebSocket. The HTTPS
        // fallback wraps inner again through postDevice, which repeats the hex check.
        val inner = JSONObject().put("action", if (start) "start" else "stop")
        val env = WireJson.deviceEnvelope("", inner, mac=mac)
        if (env.hex.isNullOrBlank()) {
            Log.e(TAG, "voc missing hex, skip send mac=$mac")
            return
        }
        // Only a false return from sendText triggers HTTPS; after a successful WebSocket send, no
        // reply comes back through this method.
        val sentWs = ws.sendText(env.toJsonString())
        if (!sentWs) postDevice(mac, "", inner)
    }

    // ── 用户（http）─────────────────────────────────────────────────────────
    /**
     * 手机号登录/注册；displayName 非空时一并提交。
     */
    fun loginPhone(op: String, phone: String, password: String, displayName: String? = null) =
        postUser(
            "login",
            JSONObject()
                .put("", op)
                .put("", "phone")
                .put("", phone)
                .put("", password)
                .apply {
                    if (!displayName.isNullOrBlank()) put("", displayName)
                },
        )

    /** OAuth 登录。 */
    fun loginOAuth(provider: String, openId: String, displayName: String, authCode: String) =
        postUser(
            "login",
            JSONObject()
                .put("", "oauth")
                .put("", provider)
                .put("", openId)
                .put("", displayName)
                .put("", authCode),
        )

    /** 更新昵称。 */
    fun updateProfile(displayName: String) =
        postUser(
            "login",
            JSONObject()
                .put("", "")
                .put("", displayName),
        )

    fun logout() = postUser("", JSONObject())

    fun pullDevices(since: Long) = postUser("", JSONObject().put("since", since))

    fun bind(mac: String, type: String, name: String, room: String) =
        postUser("bind", JSONObject().put("deviceId", mac).put("type", type).put("name", name).put("room", room))

    fun unbind(mac: String, revokeShares: Boolean = true) =
        postUser("", JSONObject().put("deviceId", mac).put("revokeShares", revokeShares))

    // Only non-null fields are added, so fields the caller leaves out are not included in the
    // request at all.
    fun meta(mac: String, name: String? = null, room: String? = null, favorite: Boolean? = null) {
        val j = JSONObject().put("deviceId", mac)
        name?.let { j.put("name", it) }; room?.let { j.put("room", it) }; favorite?.let { j.put("favorite", it) }
        postUser("meta", j)
    }

    // Any permission other than CONTROL is sent as view.
    fun shareInvite(mac: String, memberPhone: String, permission: SharePermission) =
        postUser(
            "",
            JSONObject().put("action", "inv").put("deviceId", mac)
                .put("memberPhone", memberPhone)
                .put("permission", if (permission == SharePermission.CONTROL) "" else "view"),
        )

    fun shareAct(act: String, shareId: String) =
        postUser("", JSONObject().put("action", act).put("shareId", shareId))

    fun shareList() = postUser("", JSONObject().put("action", "list"))

    // ── 内部：发送 envelope（设备请求缺 hex 即丢弃）────────────────────────────
    private fun postDevice(mac: String, cmd: String, p: JSONObject) {
        val env = WireJson.deviceEnvelope(cmd, p, mac=mac)
        // The hex check runs on the caller's thread before anything is queued, so a dropped
        // command never reaches the network or onEnvelope.
        if (env.hex.isNullOrBlank()) {
            Log.e(TAG, "device $cmd missing hex, skip send mac=$mac")
            return
        }

        val body = env.toJsonString()
        val url = deviceUrl(mac)
        // The full request body is logged at info level.
        Log.i(TAG, "device $cmd $url $body")
        // The POST and its reply handling both run on io; a null reply is ignored.
        io.execute {
            val resp = https.postJson(url, body, tokenProvider())
            resp?.let { onEnvelope?.invoke(it) }
        }
    }

    private fun postUser(cmd: String, p: JSONObject) {
        // userIdProvider is read on the caller's thread while the body is built, but tokenProvider
        // is read later on io, just before sending.
        val body = WireJson.envelope(cmd, p, accountUserId=userIdProvider()).toJsonString()
        val base = AuraEndpoints.httpsBase(appContext)
        // httpsBase strips the API suffix and userUrl adds it back, so the user endpoint equals
        // the normalized API base.
        val url = AuraEndpoints.userUrl(base)
        Log.i(TAG, "user $cmd $url")
        io.execute {
            val resp = https.postJson(url, body, tokenProvider())
            resp?.let { onEnvelope?.invoke(it) }
        }
    }

    // This gives the same URL that refresh builds inline, so both follow the current LAN or cloud
    // setting.
    private fun deviceUrl(mac: String): String =
        AuraEndpoints.deviceUrl(AuraEndpoints.httpsBase(appContext), mac)

    companion object {
        private const val TAG = "AuraGateway"
    }
}
