/*
 * Click action that sends its device's id to the favorite-toggle callback on every click.
 */
package com.example.air_purifier.ui.manage

import com.example.air_purifier.data.SmartDevice

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val device: SmartDevice
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(device.id)
    }
}
