package com.example.air_purifier.ui.help

// Default content type for the FAQ items: null for every item.
final object FaqListNoKey : Function1<Any?, Void?> {
    /**
     * Ignores its argument, so every FAQ gets the same null content type.
     */
    override fun invoke(item: Any?): Void? = null
}
