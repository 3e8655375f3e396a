/*
 * Derives repeatable local sign-in tokens and local account keys for social providers when no real
 * SDK is used. isStub reports which providers get simulated. stubToken hashes the provider and the
 * device ID into an openId, so the same device and provider always get the same identity. userIdOf
 * turns any provider's openId into the local account key.
 */
package com.example.air_purifier.auth

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.example.air_purifier.data.AuthProvider
import java.security.MessageDigest

/**
 * 微信 / Google 一键登录的统一入口。
 *
 * ## 本地模拟
 * [SocialAuthConfig.googleConfigured] 为 false 时 Google 登录走 [stubToken]：
 * - 同一台设备上的同一 provider → 同一个 openId（确定性哈希）
 * - 所以"第一次登录自动建档、再次登录自动登录"闭环完全成立
 * - 不同设备/模拟器之间自然隔离
 */
object SocialAuth {

    private const val TAG = "SocialAuth"

    /** 是否处于本地模拟模式（微信从不模拟，未配置时直接报错）。 */
    fun isStub(provider: AuthProvider): Boolean = when (provider) {
        // WeChat is never simulated; when it is unconfigured, the launcher returns an error
        // instead.
        AuthProvider.WECHAT -> false
        AuthProvider.GOOGLE -> !SocialAuthConfig.googleConfigured
        AuthProvider.PHONE -> false
    }

    /**
     * 本地模拟：同一设备 + 同一 provider => 同一个 openId。
     *
     * 设备指纹取 [Settings.Secure.ANDROID_ID]（无需权限）。
     */
    fun stubToken(
        context: Context,
        provider: AuthProvider
    ): SocialAuthToken {
        // A null or blank ID falls back to "unknown" below, so the seed always has a device part.
        val deviceId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
        val seed = "${provider.wireName}:${deviceId.ifBlank { "unknown" }}"
        // SHA-256 yields 64 hex characters and only the first 24 are kept, so the openId is stable
        // for each device and provider pair.
        val openId = sha256(seed).take(24)
        val displayName = when (provider) {
            // The name suffix is the last four characters of the 24-character openId.
            AuthProvider.WECHAT -> "微信用户${openId.takeLast(4)}"
            AuthProvider.GOOGLE -> "Google用户${openId.takeLast(4)}"
            AuthProvider.PHONE -> "用户${openId.takeLast(4)}"
        }
        Log.i(TAG, "stub ${provider.wireName} openId=$openId (configure SocialAuthConfig for real SDK)")
        // The authCode is the openId prefixed with "stub-".
        return SocialAuthToken(provider, openId, displayName, "stub-$openId")
    }

    /** 本地账户唯一键：`wx_xxx` / `gg_xxx`，手机号原样返回。 */
    fun userIdOf(provider: AuthProvider, openId: String): String = when (provider) {
        // The prefixes keep WeChat and Google IDs in separate key spaces, e.g. GOOGLE with "abc"
        // gives "gg_abc", while a phone openId passes through unchanged.
        AuthProvider.WECHAT -> "wx_$openId"
        AuthProvider.GOOGLE -> "gg_$openId"
        AuthProvider.PHONE -> openId
    }

    /**
     * Each byte becomes two lowercase hex digits, so the result is always 64 characters.
     */
    private fun sha256(raw: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
