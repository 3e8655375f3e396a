package com.example.air_purifier.ui.share

/** The default `contentType` of LazyColumn `items`: null for every item. */
object NoContentType : (Any) -> Any? { override fun invoke(item: Any) = null }
