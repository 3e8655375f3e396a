/*
 * Tears down a status-bar-hiding effect by reading the dialog decor and focus listener from
 * mutable refs at dispose time, so values stored after construction are the ones removed.
 */
package com.example.air_purifier.ui.device

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import com.example.air_purifier.MainActivity
import kotlin.jvm.internal.Ref

/** Detaches the dialog's focus listener and releases the hidden-status-bar request. */
class HideStatusBarDisposable(
    private val dialogDecor: Ref.ObjectRef<View?>,
    private val activity: MainActivity?,
    private val focusListener: Ref.ObjectRef<ViewTreeObserver.OnWindowFocusChangeListener?>,
) : DisposableEffectResult {
    override fun dispose() {
        dialogDecor.element?.let { decor ->
            focusListener.element?.let { listener ->
                if (decor.viewTreeObserver.isAlive) {
                    // A dead ViewTreeObserver throws IllegalStateException on use, hence the
                    // isAlive check first.
                    decor.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
                }
            }
        }
        // Runs even when either ref is still null.
        activity?.releaseHideStatusBar()
    }
}
