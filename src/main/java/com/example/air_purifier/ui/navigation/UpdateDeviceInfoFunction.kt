package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.HomeViewModel

/**
 * All three parameters are String, so callers must keep the id, name, room order.
 */
internal class UpdateDeviceInfoFunction(
    private val viewModel: HomeViewModel
) : (String, String, String) -> Unit {
    override fun invoke(deviceId: String, name: String, room: String) {
        viewModel.updateDeviceInfo(deviceId, name, room)
    }
}
