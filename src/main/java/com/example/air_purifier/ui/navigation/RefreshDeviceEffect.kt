/*
 * Suspending wrapper that asks HomeViewModel to refresh one device by id.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.HomeViewModel

internal class RefreshDeviceEffect(
    private val deviceId: String,
    private val viewModel: HomeViewModel
) {
    suspend fun run() {
        // Empty or whitespace-only ids such as "  " return before any refresh is requested.
        if (deviceId.isBlank()) return
        viewModel.refreshDevice(deviceId)
    }
}
