/*
 * Adapts a per-item contentType selector to the index-based lookup that lazy lists use; an index
 * outside items throws.
 */
package com.example.air_purifier.ui.add

import com.example.air_purifier.data.DeviceType

/** 按索引取出条目并交给 contentType 选择器的具名函数。 */
class ItemContentTypeFunction(
    private val contentType: (DeviceType) -> Any?,
    private val items: List<DeviceType>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
