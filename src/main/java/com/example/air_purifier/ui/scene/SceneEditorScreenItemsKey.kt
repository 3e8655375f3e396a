package com.example.air_purifier.ui.scene

class SceneEditorScreenItemsKey(
    @JvmField val key: (Any?) -> Any,
    @JvmField val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a list position to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
