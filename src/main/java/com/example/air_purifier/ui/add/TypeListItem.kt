/*
 * Renders one lazy-list row per index by looking up the device type, building a remembered click
 * handler and showing a product card.
 */
package com.example.air_purifier.ui.add

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.ui.components.ProductTypeCard

/**
 * LazyColumn item 内容的具名类：按索引取出产品类型并渲染 ProductTypeCard。
 */
class TypeListItem(
    private val items: List<DeviceType>,
    private val onSelect: (DeviceType) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val type = items[index]
        // Keyed on onSelect and the type's ordinal, so the handler instance is kept across
        // recompositions until either one changes.
        val onClick = remember(onSelect, type.ordinal) { SelectTypeAction(onSelect, type) }
        ProductTypeCard(type, onClick)
    }
}
