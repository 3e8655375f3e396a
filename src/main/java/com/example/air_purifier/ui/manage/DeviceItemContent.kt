/*
 * Supplies the content of one lazy-list row: it takes the device at the given index and passes
 * DeviceManageRow four click actions that either forward the device's id to a callback or store
 * the device in the shared editing or removing state.
 */
package com.example.air_purifier.ui.manage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.air_purifier.data.SmartDevice

class DeviceItemContent(
    private val items: List<SmartDevice>,
    private val onOpenDevice: (String) -> Unit,
    private val onToggleFavorite: (String) -> Unit,
    private val editing: MutableState<SmartDevice?>,
    private val removing: MutableState<SmartDevice?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws.
        val device = items[index]
        // Each action is remembered per device, so recompositions reuse it while its keys stay
        // equal.
        DeviceManageRow(
            device,
            remember(onOpenDevice, device) { OpenDeviceAction(onOpenDevice, device) },
            remember(device) { EditDeviceAction(editing, device) },
            remember(onToggleFavorite, device) { ToggleFavoriteAction(onToggleFavorite, device) },
            remember(device) { RemoveDeviceAction(removing, device) }
        )
    }
}
