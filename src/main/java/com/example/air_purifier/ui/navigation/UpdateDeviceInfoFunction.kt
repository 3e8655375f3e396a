package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.HomeViewModel

/**
 * All three parameters are String, so callers must keep the id, name, model order.
 */
internal class UpdateDeviceInfoFunction(
    private val viewModel: HomeViewModel
) : (String, String, String) -> Unit {
    override fun invoke(deviceId: String, name: String, model: String) {
        viewModel.updateDeviceInfo(deviceId, name, model)
    }
}
