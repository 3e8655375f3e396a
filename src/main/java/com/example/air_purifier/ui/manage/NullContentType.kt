package com.example.air_purifier.ui.manage

// Default content type: every item shares the same (null) type.
object NullContentType : (Any?) -> Nothing? {
    /**
     * All items share one type, so any item's slot can be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
