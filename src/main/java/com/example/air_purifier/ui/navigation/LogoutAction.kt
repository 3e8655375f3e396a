/*
 * Wraps AccountViewModel.logout as a () -> Unit value; each invoke calls it once.
 */
package com.example.air_purifier.ui.navigation

import com.example.air_purifier.ui.account.AccountViewModel

internal class LogoutAction(
    private val viewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() = viewModel.logout()
}
