/*
 * Disposal handle that detaches a lifecycle observer from its owner's lifecycle when the
 * composition leaves.
 */
package com.example.air_purifier.ui.add

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 卸除时移除本组合的 LifecycleEventObserver。
 */
class ProvisionObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Only removes anything if this same observer instance was added to this owner's
        // lifecycle.
        owner.lifecycle.removeObserver(observer)
    }
}
