package com.example.air_purifier.ui.scene

/** Default content type for grid items: none. */
object SceneItemDefaultContentType : (Any?) -> Void? {
    /**
     * Always null, whatever the item, so no item gets a content type.
     */
    override fun invoke(item: Any?): Void? = null
}
