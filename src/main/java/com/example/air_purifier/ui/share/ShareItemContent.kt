/*
 * Renders one share row in a lazy list by reading the current tab to choose outgoing or incoming
 * mode, taking the share at the row index, and passing both to ShareCard with three remembered
 * action objects.
 */
package com.example.air_purifier.ui.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.air_purifier.data.DeviceShare
import com.example.air_purifier.data.UserAccount

/** One LazyColumn row: a share plus its per-row accept/reject/revoke actions. */
internal class ShareItemContent(
    private val items: List<DeviceShare>,
    private val account: UserAccount?,
    private val viewModel: ShareViewModel,
    private val tabState: MutableState<ShareTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val isOutgoing = tabState.value == ShareTab.OUTGOING
        val share = items[i]
        // Keyed on account, viewModel and share, so each action instance survives recomposition
        // and is rebuilt only when one of those changes; a null account gives actions that do
        // nothing.
        val onAccept = remember(account, viewModel, share) { AcceptShareAction(account, viewModel, share) }
        val onReject = remember(account, viewModel, share) { RejectShareAction(account, viewModel, share) }
        val onRevoke = remember(account, viewModel, share) { RevokeShareAction(account, viewModel, share) }
        ShareCard(
            share = share, isOutgoing = isOutgoing,
            onAccept = onAccept, onReject = onReject, onRevoke = onRevoke,
        )
    }
}
