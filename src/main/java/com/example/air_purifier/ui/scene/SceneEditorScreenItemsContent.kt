package com.example.air_purifier.ui.scene

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.air_purifier.data.SceneStep
import com.example.air_purifier.data.SmartDevice

class SceneEditorScreenItemsContent(
    @JvmField val items: List<SmartDevice>,
    @JvmField val actions: SnapshotStateMap<String, SceneStep>,
) {
    /**
     * The row reads its step from a snapshot map, so edits to actions recompose it.
     */
    @JvmField
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val device = items[index]
        val step = actions[device.id]
        SceneDeviceRow(
            device,
            step,
            { newStep ->
                // A null step drops the device from the scene
                if (newStep == null) {
                    actions.remove(device.id)
                } else {
                    // `put` replaces any earlier step, so each device id holds at most one step.
                    actions.put(device.id, newStep)
                }
            },
        )
    }
}
