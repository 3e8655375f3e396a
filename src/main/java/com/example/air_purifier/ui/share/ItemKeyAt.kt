/*
 * Maps an index to the key of items[i]; an index outside items throws.
 */
package com.example.air_purifier.ui.share

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
