package com.example.air_purifier.ui.help

// Default content type for the feedback items: null for every item.
object FeedbackHistoryNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every feedback item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
