/*
 * Click action that stores its device in the shared removing state, replacing any device already
 * held there.
 */
package com.example.air_purifier.ui.manage

import androidx.compose.runtime.MutableState

import com.example.air_purifier.data.SmartDevice

internal class RemoveDeviceAction(
    private val removing: MutableState<SmartDevice?>,
    private val device: SmartDevice
) : () -> Unit {
    override fun invoke() {
        removing.value = device
    }
}
