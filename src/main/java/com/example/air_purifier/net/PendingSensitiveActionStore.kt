/*
 * Keeps at most one pending device release in private SharedPreferences, so it survives restarts.
 * setRelease records it, peekReleaseDeviceId reads it, and takeReleaseDeviceId reads and removes
 * it.
 */
package com.example.air_purifier.net

import android.content.Context
import android.content.SharedPreferences

/**
 * 持久化一条待处理的敏感操作（目前只有解绑 [KIND_RELEASE]）。
 */
class PendingSensitiveActionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 记录待解绑的设备。 */
    fun setRelease(deviceId: String) {
        prefs.edit().putString(KEY_KIND, KIND_RELEASE).putString(KEY_DEVICE_ID, deviceId).apply()
    }

    fun peekReleaseDeviceId(): String? {
        // A stored kind other than release hides any saved id. A blank or whitespace-only id also
        // reads as none.
        if (prefs.getString(KEY_KIND, null) != KIND_RELEASE) return null
        return prefs.getString(KEY_DEVICE_ID, null)?.trim()?.takeIf { it.isNotBlank() }
    }

    fun takeReleaseDeviceId(): String? {
        val id = peekReleaseDeviceId()
        // Both keys are cleared even when no valid id was found, so a malformed entry is discarded
        // too.
        clear()
        return id
    }

    fun hasPending(): Boolean = peekReleaseDeviceId() != null

    fun clear() {
        prefs.edit().remove(KEY_KIND).remove(KEY_DEVICE_ID).apply()
    }

    companion object {
        private const val PREFS = "xinjia_pending_sensitive_v1"
        private const val KEY_KIND = "kind"
        private const val KEY_DEVICE_ID = "device_id"

        const val KIND_RELEASE = "release"
    }
}
