/*
 * Keeps the app settings in private SharedPreferences and mirrors them in a StateFlow, so
 * observers see each change at once without re-reading storage. The flow is seeded by read() when
 * the repository is built. Each setter writes its key and then replaces just that field in the
 * flow's current value. The MQTT switch also pushes the new value to the running connection.
 */
package com.example.air_purifier.data

import android.content.Context
import android.content.SharedPreferences
import com.example.air_purifier.AirPurifierApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsRepository(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Property initialisers run in declaration order, so prefs must be declared above this line or
     * read() would touch an uninitialised field.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        // apply() commits to disk in the background; the flow is updated right after without
        // waiting for the write.
        prefs.edit().putString(KEY_THEME, mode.name).apply()
        // update retries its copy on contention, so two setters racing on different fields do not
        // drop each other's change.
        _settings.update { it.copy(themeMode = mode) }
    }

    fun setAppLanguage(language: AppLanguage) {
        prefs.edit().putString(KEY_LANGUAGE, language.name).apply()
        _settings.update { it.copy(appLanguage = language) }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()
        _settings.update { it.copy(notificationsEnabled = enabled) }
    }

    fun setKeepScreenOnDuringProvision(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, enabled).apply()
        _settings.update { it.copy(keepScreenOnDuringProvision = enabled) }
    }

    fun setMqttAutoSubscribe(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MQTT_AUTO_SUBSCRIBE, enabled).apply()
        _settings.update { it.copy(mqttAutoSubscribe = enabled) }
        // The running MQTT link follows the switch at once (before onCreate there is none yet).
        runCatching { AirPurifierApp.instance.mqtt.setAutoSubscribe(enabled) }
    }

    /**
     * A stored name that no longer matches an enum constant makes valueOf throw; runCatching turns
     * that into SYSTEM. The elvis covers a null string. Missing booleans default to true.
     */
    private fun read(): AppSettings {
        val themeName = prefs.getString(KEY_THEME, ThemeMode.SYSTEM.name)
        val languageName = prefs.getString(KEY_LANGUAGE, AppLanguage.SYSTEM.name)
        return AppSettings(
            themeMode = themeName?.let { runCatching { ThemeMode.valueOf(it) }.getOrDefault(ThemeMode.SYSTEM) }
                ?: ThemeMode.SYSTEM,
            appLanguage = languageName?.let { runCatching { AppLanguage.valueOf(it) }.getOrDefault(AppLanguage.SYSTEM) }
                ?: AppLanguage.SYSTEM,
            notificationsEnabled = prefs.getBoolean(KEY_NOTIFICATIONS, true),
            keepScreenOnDuringProvision = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true),
            mqttAutoSubscribe = prefs.getBoolean(KEY_MQTT_AUTO_SUBSCRIBE, true),
        )
    }

    companion object {
        /**
         * Renaming the file or any key leaves old values unread, so read() returns the defaults.
         */
        private const val PREFS_NAME = "xinjia_settings_v1"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_LANGUAGE = "app_language"
        private const val KEY_NOTIFICATIONS = "notifications"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on_provision"
        private const val KEY_MQTT_AUTO_SUBSCRIBE = "mqtt_auto_subscribe"
    }
}
