/*
 * Wraps HomeViewModel.scanRadarUsb as a () -> Unit value taking no arguments.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.HomeViewModel

internal class ScanRadarUsbAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() = viewModel.scanRadarUsb()
}
