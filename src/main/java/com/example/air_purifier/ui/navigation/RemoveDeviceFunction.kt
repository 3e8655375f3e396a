/*
 * Wraps HomeViewModel.removeDevice as a (String) -> Unit value that forwards the device id it
 * receives.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.HomeViewModel

internal class RemoveDeviceFunction(
    private val viewModel: HomeViewModel
) : (String) -> Unit {
    override fun invoke(deviceId: String) = viewModel.removeDevice(deviceId)
}
