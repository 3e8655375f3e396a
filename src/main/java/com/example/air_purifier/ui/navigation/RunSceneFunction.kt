/*
 * Wraps HomeViewModel.runScene as a (String) -> Unit value that passes the scene id through.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.HomeViewModel

internal class RunSceneFunction(
    private val viewModel: HomeViewModel
) : (String) -> Unit {
    override fun invoke(sceneId: String) = viewModel.runScene(sceneId)
}
