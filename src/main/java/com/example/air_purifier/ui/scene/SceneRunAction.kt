/*
 * Bundles the seven values runScene takes and implements () -> Unit, so an instance works wherever
 * a no-argument click callback is expected.
 */
package com.example.air_purifier.ui.scene

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.example.air_purifier.data.Scene
import kotlinx.coroutines.CoroutineScope

/** Click action that runs [scene] through [runScene] with the screen's state. */
internal class SceneRunAction(
    val onRunScene: (String) -> Unit,
    val scene: Scene,
    val scope: CoroutineScope,
    val notificationsEnabled: Boolean,
    val snackbarHostState: SnackbarHostState,
    val context: Context,
    val title: String,
) : () -> Unit {
    /**
     * Passes every stored field straight through, in runScene's parameter order, each time the
     * callback fires.
     */
    override fun invoke() = runScene(
        onRunScene, scene, scope, notificationsEnabled, snackbarHostState, context, title,
    )
}
