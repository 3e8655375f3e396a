/*
 * Ignores its argument and returns null for every item passed in.
 */
package com.example.air_purifier.ui.debug

object DebugCommLaneNullFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
