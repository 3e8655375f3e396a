/*
 * Wraps SettingsViewModel.setKeepScreenOnDuringProvision as a (Boolean) -> Unit value that passes
 * the flag through.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.settings.SettingsViewModel

internal class SetKeepScreenOnFunction(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setKeepScreenOnDuringProvision(enabled)
}
