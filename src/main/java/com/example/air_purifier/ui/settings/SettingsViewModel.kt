/*
 * Connects the settings UI to one SettingsRepository: reads come from its settings StateFlow, and
 * each setter passes its argument unchanged to the matching repository method.
 */
package com.example.air_purifier.ui.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.example.air_purifier.data.AppLanguage
import com.example.air_purifier.data.AppSettings
import com.example.air_purifier.data.SettingsRepository
import com.example.air_purifier.data.ThemeMode

import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository(application)

    /**
     * The repository's own flow is exposed, so collectors see exactly what it emits.
     */
    val settings: StateFlow<AppSettings> = repository.settings

    /**
     * Setters add no validation; each returns whatever its repository call returns.
     */
    fun setThemeMode(mode: ThemeMode) = repository.setThemeMode(mode)
    fun setAppLanguage(language: AppLanguage) = repository.setAppLanguage(language)
    fun setNotificationsEnabled(enabled: Boolean) = repository.setNotificationsEnabled(enabled)
    fun setKeepScreenOnDuringProvision(enabled: Boolean) = repository.setKeepScreenOnDuringProvision(enabled)
    fun setMqttAutoSubscribe(enabled: Boolean) = repository.setMqttAutoSubscribe(enabled)
}
