/*
 * Turns a per-device key function into an index-based one; an index outside items throws.
 */
package com.example.air_purifier.ui.manage

import com.example.air_purifier.data.SmartDevice

class ItemKey(
    private val key: (SmartDevice) -> Any,
    private val items: List<SmartDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
