package com.example.air_purifier.ui.debug

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.example.air_purifier.net.AppCommEvent
import com.example.air_purifier.net.AppCommLog

/** Renders one communication event of the debug lane as a plain line. */
class DebugCommLaneItemContent(
    internal val items: List<AppCommEvent>,
    internal val accent: Color
) {
    /**
     * The index must lie within items. The event is formatted by AppCommLog and drawn in the
     * accent colour.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val event = items[index]
        DebugPlainLine(AppCommLog.formatEvent(event), accent)
    }
}
