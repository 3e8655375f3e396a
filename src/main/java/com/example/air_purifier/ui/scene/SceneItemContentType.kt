package com.example.air_purifier.ui.scene

/** Maps a grid index to the content type of the item at that index. */
class SceneItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. A null from contentType is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
