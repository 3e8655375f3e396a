/*
 * Disposal handle that detaches the USB configuration panel's lifecycle observer when its
 * composition leaves.
 */
package com.example.air_purifier.ui.add

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 卸除时移除 USB 配置面板的 LifecycleEventObserver。
 */
class UsbObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Only removes anything if this same observer instance was added to this owner's
        // lifecycle.
        owner.lifecycle.removeObserver(observer)
    }
}
