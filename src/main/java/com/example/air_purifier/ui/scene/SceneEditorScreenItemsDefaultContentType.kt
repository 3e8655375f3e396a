/*
 * Gives every item a null content type, whatever the item is.
 */
package com.example.air_purifier.ui.scene

object SceneEditorScreenItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
