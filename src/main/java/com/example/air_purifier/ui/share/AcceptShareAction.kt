package com.example.air_purifier.ui.share

import com.example.air_purifier.data.DeviceShare
import com.example.air_purifier.data.UserAccount

/** `onAccept` for an incoming share; does nothing without an account. */
internal class AcceptShareAction(
    private val account: UserAccount?,
    private val viewModel: ShareViewModel,
    private val share: DeviceShare,
) : () -> Unit { override fun invoke() { account?.let { viewModel.accept(share.id, it) } } }
