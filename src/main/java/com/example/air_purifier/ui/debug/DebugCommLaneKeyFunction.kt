/*
 * Turns a per-event key function into one taking an index by applying key to items[index].
 */
package com.example.air_purifier.ui.debug

import com.example.air_purifier.net.AppCommEvent

class DebugCommLaneKeyFunction(
    internal val key: Function1<AppCommEvent, Any>,
    internal val items: List<AppCommEvent>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
