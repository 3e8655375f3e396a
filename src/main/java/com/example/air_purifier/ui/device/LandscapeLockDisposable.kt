package com.example.air_purifier.ui.device

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/** Restores the captured [previous] orientation on [activity]; no-op when it was never captured. */
class LandscapeLockDisposable(
    private val previous: Int?,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        // Null means no orientation was captured, so the current orientation is left unchanged.
        previous?.let { activity.requestedOrientation = it }
    }
}
