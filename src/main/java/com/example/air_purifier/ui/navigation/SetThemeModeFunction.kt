/*
 * Wraps SettingsViewModel.setThemeMode as a (ThemeMode) -> Unit value, forwarding the chosen mode
 * to the view model.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.data.ThemeMode
import com.example.air_purifier.ui.settings.SettingsViewModel

internal class SetThemeModeFunction(
    private val viewModel: SettingsViewModel
) : (ThemeMode) -> Unit {
    override fun invoke(themeMode: ThemeMode) = viewModel.setThemeMode(themeMode)
}
