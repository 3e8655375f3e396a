package com.example.air_purifier.ui.share

import com.example.air_purifier.data.DeviceShare
import com.example.air_purifier.data.UserAccount

/** `onReject` for an incoming share. */
internal class RejectShareAction(
    private val account: UserAccount?,
    private val viewModel: ShareViewModel,
    private val share: DeviceShare,
) : () -> Unit { override fun invoke() { account?.let { viewModel.reject(share.id, it) } } }
