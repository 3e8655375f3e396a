package com.example.air_purifier.ui.scene

/** Maps a grid index to the key of the item at that index. */
class SceneItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. The key is never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
