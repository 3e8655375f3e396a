/*
 * Click action that stores its device in the shared editing state; repeated clicks write the same
 * device again.
 */
package com.example.air_purifier.ui.manage

import androidx.compose.runtime.MutableState

import com.example.air_purifier.data.SmartDevice

internal class EditDeviceAction(
    private val editing: MutableState<SmartDevice?>,
    private val device: SmartDevice
) : () -> Unit {
    override fun invoke() {
        editing.value = device
    }
}
