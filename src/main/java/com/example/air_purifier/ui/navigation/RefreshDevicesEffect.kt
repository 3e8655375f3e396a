/*
 * Refreshes the device list through the app-wide sessionSync, but only while the account state
 * holds a non-null value.
 */
package com.example.air_purifier.ui.navigation

import androidx.compose.runtime.State
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.data.UserAccount

internal class RefreshDevicesEffect(
    private val accountState: State<UserAccount?>
) {
    suspend fun run() {
        accountState.value ?: return
        // Exceptions are caught and dropped, so a failed refresh stays silent.
        runCatching { AirPurifierApp.instance.sessionSync.refreshDevices() }
    }
}
