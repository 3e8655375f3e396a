/*
 * Keeps the home Wi-Fi last used for provisioning in private SharedPreferences, along with a map
 * of passwords keyed by SSID that is stored as one JSON string. save writes three values in one
 * edit: the last SSID, its password and the whole map. load and passwordFor read from the map.
 * When the map is empty or cannot be parsed, they fall back to the single last SSID and password
 * pair.
 */
package com.example.air_purifier.provision

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/** 持久化最近一次用于配网的家中 Wi-Fi */
class LastHomeWifiStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    fun load(): LastHomeWifi? {
        val ssid = prefs.getString(KEY_SSID, "")?.trim().orEmpty()
        // A missing or all-whitespace saved SSID means nothing is stored, so load returns null.
        if (ssid.isEmpty()) return null
        return LastHomeWifi(ssid = ssid, password = passwordFor(ssid))
    }

    fun passwordFor(ssid: String): String {
        val key = ssid.trim()
        if (key.isEmpty()) return ""
        val passwords = loadPasswords()
        passwords[key]?.let { return it }
        // An exact trimmed match wins. Otherwise the first entry that matches ignoring case is
        // used, so a saved "Home" answers "home". With no match the result is an empty string.
        return passwords.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value ?: ""
    }

    fun save(ssid: String, password: String) {
        val key = ssid.trim()
        if (key.isEmpty()) return
        val passwords = loadPasswords().toMutableMap()
        // An entry whose key differs only by case is removed, so saving "HOME" replaces "Home"
        // instead of keeping both. An exact match is left here and is overwritten on the next
        // line.
        passwords.keys
            .firstOrNull { it.equals(key, ignoreCase = true) }
            ?.takeIf { it != key }
            ?.let(passwords::remove)
        passwords[key] = password
        val passwordsJson = JSONObject().apply {
            for ((storedSsid, storedPassword) in passwords) {
                put(storedSsid, storedPassword)
            }
        }
        prefs.edit()
            .putString(KEY_SSID, key)
            .putString(KEY_PASSWORD, password)
            .putString(KEY_PASSWORDS, passwordsJson.toString())
            .apply()
    }

    private fun loadPasswords(): Map<String, String> {
        val json = prefs.getString(KEY_PASSWORDS, "").orEmpty()
        // Blank or malformed JSON gives an empty map, which sends the lookup to the single-pair
        // fallback below.
        val parsed = runCatching {
            if (json.isBlank()) {
                emptyMap()
            } else {
                val root = JSONObject(json)
                buildMap {
                    val keys = root.keys()
                    while (keys.hasNext()) {
                        val ssid = keys.next()
                        // optString also returns non-string JSON values as strings, so every key
                        // gets a value.
                        put(ssid, root.optString(ssid))
                    }
                }
            }
        }.getOrDefault(emptyMap())
        if (parsed.isNotEmpty()) return parsed

        val legacySsid = prefs.getString(KEY_SSID, "")?.trim().orEmpty()
        val legacyPassword = prefs.getString(KEY_PASSWORD, "").orEmpty()
        return if (legacySsid.isEmpty()) {
            emptyMap()
        } else {
            mapOf(legacySsid to legacyPassword)
        }
    }

    companion object {
        private const val PREFS_NAME = "xinjia_provision_v1"
        private const val KEY_SSID = "last_home_ssid"
        private const val KEY_PASSWORD = "last_home_password"
        private const val KEY_PASSWORDS = "home_wifi_passwords"
    }
}
