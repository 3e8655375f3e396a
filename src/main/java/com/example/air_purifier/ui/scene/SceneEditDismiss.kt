/*
 * Holds a no-argument callback that sets editingNew to false and makes editing hold its scene.
 */
package com.example.air_purifier.ui.scene

import androidx.compose.runtime.MutableState
import com.example.air_purifier.data.Scene

internal class SceneEditDismiss(
    val scene: Scene,
    val editingNew: MutableState<Boolean>,
    val editing: MutableState<Scene?>,
) : () -> Unit {
    override fun invoke() {
        editingNew.value = false
        editing.value = scene
    }
}
