/*
 * Turns a per-event content-type function into one taking an index by looking up items[index]; an
 * out-of-range index throws.
 */
package com.example.air_purifier.ui.debug

import com.example.air_purifier.net.AppCommEvent

class DebugCommLaneContentTypeFunction(
    internal val contentType: Function1<AppCommEvent, Any?>,
    internal val items: List<AppCommEvent>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
