/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.example.air_purifier.ui.scene

class SceneEditorScreenItemsContentType(
    @JvmField val contentType: (Any?) -> Any?,
    @JvmField val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
