/*
 * Disposal handle that unregisters a broadcast receiver from the given context when the effect
 * leaves the composition.
 */
package com.example.air_purifier.ui.add

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * 卸除时注销广播接收器，注销失败时忽略异常。
 */
class ReceiverUnregisterDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the exception that unregisterReceiver throws when the receiver is
        // not registered.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
