/*
 * Resolves the app's API base URL, its realtime voice WebSocket URL and the bootstrap bearer token
 * from private SharedPreferences, switching to fixed local-network values whenever the LAN debug
 * flag is stored as true. Every base passes through normalizeBase, so input with or without
 * trailing slashes or the /api/app/v1 suffix ends up in one form, and a null or blank base becomes
 * DEFAULT_API_BASE. The WebSocket URL is never read from storage but derived from the API base.
 * wsUrl first deletes a stored WebSocket URL that matches a deprecated path, then derives the URL
 * the same way voiceWsUrl does.
 */
package com.example.air_purifier.net

import android.content.Context
import android.content.SharedPreferences

/**
 * 端侧 HTTPS / WebSocket 地址统一入口。
 *
 * 路径约定：
 * - 用户：POST `{BASE}`
 * - 设备：POST `{BASE}/devices/{mac}`
 * - 认证：`{BASE}/auth/wechat/challenges` · `/auth/wechat/exchange`
 * - 实时：WebSocket，由 API 基址派生 `/voice/ws`
 */
object AuraEndpoints {

    const val AUTH_WECHAT_CHALLENGES: String = "auth/wechat/challenges"
    const val AUTH_WECHAT_EXCHANGE: String = "auth/wechat/exchange"

    // ── 云端（默认）────────────────────────────────────────────────────────
    const val DEFAULT_API_BASE: String = "https://api.purifier-cloud.example/api/app/v1"
    const val DEFAULT_WS_URL: String = "wss://api.purifier-cloud.example/api/app/v1/voice/ws"

    /** 开发期默认 bootstrap token。 */
    const val DEFAULT_BOOTSTRAP: String = "dev-installation"

    // ── 局域网调试 ────────────────────────────────────────────────────────────
    const val LAN_API_BASE: String = "http://192.168.20.199:26001/api/app/v1"
    const val LAN_WS_URL: String = "ws://192.168.20.199:26001/api/app/v1/voice/ws"
    const val LAN_BOOTSTRAP: String = ""

    /** 局域网调试基址，可用系统属性 `lan.api.base` 改写，默认 [LAN_API_BASE]。 */
    val lanApiBase: String get() = System.getProperty("lan.api.base")?.takeIf { it.isNotBlank() } ?: LAN_API_BASE

    private const val PREFS = "xinjia_settings_v1"
    const val KEY_LAN_DEBUG = "lan_debug_mode"
    const val KEY_API_BASE = "cloud_api_base"
    const val KEY_WS_URL = "cloud_ws_url"
    const val KEY_BOOTSTRAP = "installation_bootstrap"
    const val KEY_HTTPS_BASE = "cloud_https_base"

    private const val LEGACY_HTTPS_BASE = KEY_HTTPS_BASE

    /**
     * The LAN flag wins over any stored base. Otherwise KEY_API_BASE is read, falling back to the
     * value under KEY_HTTPS_BASE, which is normalized for this call only and not written back.
     */
    fun apiBase(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (sp.getBoolean(KEY_LAN_DEBUG, false)) {
            return normalizeBase(lanApiBase)
        }
        val stored = sp.getString(KEY_API_BASE, null)
            ?: migrateLegacyBase(sp.getString(LEGACY_HTTPS_BASE, null))
        return normalizeBase(stored)
    }

    fun isLanDebug(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LAN_DEBUG, false)

    fun setLanDebug(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LAN_DEBUG, enabled)
            .apply()
    }

    fun voiceWsUrl(context: Context): String = deriveVoiceWsUrl(apiBase(context))

    fun deriveVoiceWsUrl(apiBase: String): String {
        val base = normalizeBase(apiBase).trimEnd('/')
        return when {
            base.startsWith("https://", ignoreCase = true) ->
                "wss://" + base.substring("https://".length) + "/voice/ws"
            base.startsWith("http://", ignoreCase = true) ->
                "ws://" + base.substring("http://".length) + "/voice/ws"
            else -> "$base/voice/ws"
        }
    }

    /**
     * The cleanup runs first as a side effect, but the returned URL never comes from KEY_WS_URL.
     */
    fun wsUrl(context: Context): String {
        clearDeprecatedWsUrl(context)
        return voiceWsUrl(context)
    }

    fun isDeprecatedWsUrl(url: String): Boolean {
        val u = url.trim().lowercase()
        return u.contains("/aura/control/v1") || u.contains("/aura/user/v1")
    }

    fun bootstrapBearer(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (sp.getBoolean(KEY_LAN_DEBUG, false)) return LAN_BOOTSTRAP
        // A missing, blank or whitespace-only stored token falls back to DEFAULT_BOOTSTRAP, and a
        // stored token is returned trimmed.
        return sp.getString(KEY_BOOTSTRAP, DEFAULT_BOOTSTRAP)?.trim().orEmpty().ifBlank { DEFAULT_BOOTSTRAP }
    }

    fun normalizeBase(raw: String?): String {
        val trimmed = (raw ?: "").trim().trimEnd('/')
        if (trimmed.isBlank()) return DEFAULT_API_BASE
        return if (trimmed.endsWith("/api/app/v1", ignoreCase = true)) trimmed else "$trimmed/api/app/v1"
    }

    fun userUrl(base: String): String = normalizeBase(base)

    fun deviceUrl(base: String, deviceId: String): String =
        "${normalizeBase(base)}/devices/${deviceId.trim()}"

    /**
     * This strips the suffix that apiBase adds and leaves the host root. Callers pass the result
     * back through normalizeBase, which adds the suffix again.
     */
    fun httpsBase(context: Context): String =
        apiBase(context).removeSuffix("/api/app/v1")

    private fun migrateLegacyBase(legacy: String?): String? {
        if (legacy.isNullOrBlank()) return null
        return normalizeBase(legacy)
    }

    private fun clearDeprecatedWsUrl(context: Context) {
        val sp: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = sp.getString(KEY_WS_URL, null)?.trim().orEmpty()
        if (saved.isNotEmpty() && isDeprecatedWsUrl(saved)) sp.edit().remove(KEY_WS_URL).apply()
    }
}
