package com.example.air_purifier.ui.help

// Default content type for the FAQ items: null for every item.
object FaqListNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every FAQ gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
