/*
 * Keeps the installation identity and the signed-in session in one private SharedPreferences file.
 * installationId creates and stores a random UUID on first read, and saveInstallation later
 * overwrites it along with the server bearer. Tokens are stored as three separate strings.
 * clearTokens also drops the user id but leaves the installation data, so signing out keeps the
 * installation. Every write uses apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.example.air_purifier.net

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** 持久化 installation 与用户会话。 */
class AuraSessionStore(context: Context) {

    /**
     * Taking applicationContext means this store does not hold on to the caller's Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored blank id counts as absent, and a new UUID replaces it.
     */
    fun installationId(): String {
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val next = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, next).apply()
        return next
    }

    fun installationBearer(): String? = prefs.getString(KEY_INSTALLATION_BEARER, null)

    fun saveInstallation(installationId: String, bearer: String) {
        prefs.edit()
            .putString(KEY_INSTALLATION_ID, installationId)
            .putString(KEY_INSTALLATION_BEARER, bearer)
            .apply()
    }

    fun clearInstallationBearer() {
        prefs.edit().remove(KEY_INSTALLATION_BEARER).apply()
    }

    /**
     * The value is trimmed, and a blank or missing id gives null.
     */
    fun userId(): String? = prefs.getString(KEY_USER_ID, null)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * A blank id is ignored, so it never erases an id that is already stored.
     */
    fun saveUserId(id: String) {
        val trimmed = id.trim()
        if (trimmed.isBlank()) return
        prefs.edit().putString(KEY_USER_ID, trimmed).apply()
    }

    /**
     * The result is null when the access token is missing or blank; the refresh token and expiry
     * default to "", so a pair may have an empty refresh token.
     */
    fun tokens(): AuraTokenPair? {
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null).orEmpty()
        if (access.isBlank()) return null
        val expires = prefs.getString(KEY_EXPIRES, "").orEmpty()
        return AuraTokenPair(access, refresh, expires)
    }

    fun saveTokens(pair: AuraTokenPair) {
        prefs.edit()
            .putString(KEY_ACCESS, pair.accessToken)
            .putString(KEY_REFRESH, pair.refreshToken)
            .putString(KEY_EXPIRES, pair.expiresAt)
            .apply()
    }

    /**
     * The user id goes with the tokens, while the installation id and bearer survive.
     */
    fun clearTokens() {
        prefs.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_EXPIRES)
            .remove(KEY_USER_ID)
            .apply()
    }

    /**
     * This reports only whether the secrets are set, never their values; calling installationId()
     * here may create and store an id.
     */
    fun debugLines(): List<String> {
        val tokens = tokens()
        return listOf(
            "installationId=${installationId()}",
            "installationBearer=${if (installationBearer().isNullOrBlank()) "none" else "set"}",
            "accessToken=${if (tokens == null) "none" else "set"}",
            "expiresAt=${tokens?.expiresAt.orEmpty().ifBlank { "-" }}",
        )
    }

    /**
     * Renaming PREFS or any key would leave existing sessions unreadable.
     */
    companion object {
        private const val PREFS = "xinjia_aura_session_v1"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_INSTALLATION_BEARER = "installation_bearer"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_EXPIRES = "expires_at"
    }
}
