package com.example.air_purifier.ui.help

// Default content type for the feedback items: null for every item.
final object FeedbackHistoryNoKey : Function1<Any?, Void?> {
    /**
     * Ignores its argument, so every feedback item gets the same null content type.
     */
    override fun invoke(item: Any?): Void? = null
}
