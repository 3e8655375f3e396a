package com.example.air_purifier.ui.share

import com.example.air_purifier.data.DeviceShare
import com.example.air_purifier.data.UserAccount

/** `onRevoke` for an outgoing share. */
internal class RevokeShareAction(
    private val account: UserAccount?,
    private val viewModel: ShareViewModel,
    private val share: DeviceShare,
) : () -> Unit { override fun invoke() { account?.let { viewModel.revoke(share.id, it) } } }
