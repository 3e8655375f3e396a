/*
 * Turns the per-feedback key function into an index-based one by reading items[index].
 */
package com.example.air_purifier.ui.help

import com.example.air_purifier.data.FeedbackItem

class FeedbackHistoryKeyFunction(
    private val key: Function1<FeedbackItem, Any>,
    private val items: List<FeedbackItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
