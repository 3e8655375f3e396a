package com.example.air_purifier.ui.scene

/** Default content type for grid items: none. */
object SceneItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no item gets a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
