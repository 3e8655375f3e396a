/*
 * Click action that passes its device's id, not the device itself, to the open callback.
 */
package com.example.air_purifier.ui.manage

import com.example.air_purifier.data.SmartDevice

internal class OpenDeviceAction(
    private val onOpenDevice: (String) -> Unit,
    private val device: SmartDevice
) : () -> Unit {
    override fun invoke() {
        onOpenDevice(device.id)
    }
}
