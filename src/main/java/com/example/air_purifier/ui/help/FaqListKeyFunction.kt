/*
 * Turns the per-FAQ key function into an index-based one by reading items[index].
 */
package com.example.air_purifier.ui.help

import com.example.air_purifier.data.HelpFaq

class FaqListKeyFunction(
    private val key: Function1<HelpFaq, Any>,
    private val items: List<HelpFaq>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
