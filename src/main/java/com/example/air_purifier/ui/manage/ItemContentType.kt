/*
 * Turns a per-device content-type function into an index-based one by looking the device up in
 * items.
 */
package com.example.air_purifier.ui.manage

import com.example.air_purifier.data.SmartDevice

class ItemContentType(
    private val contentType: (SmartDevice) -> Any?,
    private val items: List<SmartDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
