/*
 * An effect result whose disposal has no side effect.
 */
package com.example.air_purifier.ui.add

import androidx.compose.runtime.DisposableEffectResult

/**
 * 什么都不做的 DisposableEffectResult。
 */
class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
