/*
 * Maps an index-based content-type request onto the per-FAQ contentType function by reading
 * items[index].
 */
package com.example.air_purifier.ui.help

import com.example.air_purifier.data.HelpFaq

class FaqListContentTypeFunction(
    private val contentType: Function1<HelpFaq, Any?>,
    private val items: List<HelpFaq>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
