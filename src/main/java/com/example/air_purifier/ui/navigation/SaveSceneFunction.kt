/*
 * Wraps HomeViewModel.saveScene as a (Scene) -> Unit value, handing over the Scene it receives.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.data.Scene
import com.example.air_purifier.ui.HomeViewModel

internal class SaveSceneFunction(
    private val viewModel: HomeViewModel
) : (Scene) -> Unit {
    override fun invoke(scene: Scene) = viewModel.saveScene(scene)
}
