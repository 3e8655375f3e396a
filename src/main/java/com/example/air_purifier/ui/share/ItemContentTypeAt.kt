package com.example.air_purifier.ui.share

/**
 * Index-based contentType; unlike ItemKeyAt the result may be null, as with NoContentType.
 */
class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
