package com.example.air_purifier.ui.scene

/**
 * Returns null for every item, whatever value is passed in.
 */
object SceneEditorScreenItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
