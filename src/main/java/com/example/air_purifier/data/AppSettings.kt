/*
 * Immutable settings record; by default theme and language follow the system, and notifications,
 * screen-on and auto-subscribe are enabled.
 */
package com.example.air_purifier.data

data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val appLanguage: AppLanguage = AppLanguage.SYSTEM,
    val notificationsEnabled: Boolean = true,
    val keepScreenOnDuringProvision: Boolean = true,
    val mqttAutoSubscribe: Boolean = true,
)
