/*
 * Draws one FAQ card of a lazy list from its index and opens it when the shared expandedId state
 * holds that FAQ's id. Every row reads and writes the same state, which holds a single id, so
 * opening one card closes the card that was open before.
 */
package com.example.air_purifier.ui.help

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.air_purifier.data.HelpFaq

class FaqListItemContent(
    private val items: List<HelpFaq>,
    private val expandedId: MutableState<String?>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val faq = items[index]
        val expanded = expandedId.value == faq.id
        // Tapping an expanded card collapses it, otherwise it becomes the expanded one.
        val onClick = remember(faq) {
            {
                // Reads expandedId.value when the click happens, so the lambda stays correct even
                // though remember is keyed only on faq.
                expandedId.value =
                    if (expandedId.value == faq.id) null else faq.id
            }
        }
        FaqCard(faq, expanded, onClick)
    }
}
