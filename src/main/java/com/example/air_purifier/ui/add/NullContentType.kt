package com.example.air_purifier.ui.add

/**
 * items(..) 的默认 contentType：每个条目都返回 null。
 */
object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so no item is told apart by content type.
     */
    override fun invoke(item: Any?): Any? = null
}
