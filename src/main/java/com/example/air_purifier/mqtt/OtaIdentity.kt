/*
 * Produces per-install identifiers and caches them in private shared preferences. getMac uses
 * ANDROID_ID, or the UUID from getUuid when ANDROID_ID is blank, and hashes it with
 * macFromAndroidId. It then stores the result, so later calls return the cached string.
 */
package com.example.air_purifier.mqtt

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * 用稳定 id 经 SHA-256 映射为 `02:` 前缀的 6 字节 MAC 字符串；无 ANDROID_ID 时以持久化的 UUID 代替。
 */
class OtaIdentity(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getUuid(): String {
        // A stored value that is empty after trimming counts as absent, so a new random UUID is
        // generated and saved.
        prefs.getString(KEY_UUID, "")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val u = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_UUID, u).apply()
        return u
    }

    fun getMac(): String {
        // Once cached, the MAC stays fixed even if ANDROID_ID changes later.
        prefs.getString(KEY_MAC, "")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val stable = androidId.ifBlank { getUuid() }
        val mac = macFromAndroidId(stable)
        prefs.edit().putString(KEY_MAC, mac).apply()
        return mac
    }

    companion object {
        private const val PREFS_NAME = "xinjia_ota_v1"
        private const val KEY_UUID = "uuid"
        private const val KEY_MAC = "mac"

        /** 取摘要前 5 字节，结果为 `02:xx:xx:xx:xx:xx`。 */
        fun macFromAndroidId(androidId: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
            // Masking with 0xff keeps each signed byte in 0..255, so byte -1 formats as ff rather
            // than a negative value.
            val rest = (0 until 5).map { String.format("%02x", digest[it].toInt() and 0xff) }
            return "02:${rest.joinToString(":")}"
        }
    }
}
