/*
 * Maps an index-based content-type request onto the per-item contentType function by reading
 * items[index].
 */
package com.example.air_purifier.ui.help

import com.example.air_purifier.data.FeedbackItem

class FeedbackHistoryContentTypeFunction(
    private val contentType: Function1<FeedbackItem, Any?>,
    private val items: List<FeedbackItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
