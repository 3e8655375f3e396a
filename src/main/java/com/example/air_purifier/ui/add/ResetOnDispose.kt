/*
 * Disposal handle that clears the provisioning view model's state when the add-device composition
 * is removed.
 */
package com.example.air_purifier.ui.add

import androidx.compose.runtime.DisposableEffectResult

/**
 * 添加设备会话结束时（组合移除）重置 [ProvisionViewModel] 的具名 onDispose DisposableEffectResult。
 */
class ResetOnDispose(
    private val model: ProvisionViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.reset()
    }
}
