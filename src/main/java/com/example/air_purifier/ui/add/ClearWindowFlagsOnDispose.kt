/*
 * Returned from a DisposableEffect so that leaving the composition stops the window from keeping
 * the screen on.
 */
package com.example.air_purifier.ui.add

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * 界面退出时清除 FLAG_KEEP_SCREEN_ON 的具名 onDispose DisposableEffectResult。
 */
class ClearWindowFlagsOnDispose(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null window is skipped, so dispose then does nothing.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
