/*
 * Turns a per-item key selector into an index-based key lookup over the same items list.
 */
package com.example.air_purifier.ui.add

import com.example.air_purifier.data.DeviceType

/**
 * 按索引取出条目并交给 key 选择器的具名 key 函数。
 */
class ItemKeyFunction(
    private val key: (DeviceType) -> Any,
    private val items: List<DeviceType>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
