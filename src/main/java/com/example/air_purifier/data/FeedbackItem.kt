package com.example.air_purifier.data

import java.util.UUID

/** 一条意见反馈。 */
data class FeedbackItem(
    val id: String = UUID.randomUUID().toString(),
    val category: FeedbackCategory,
    val content: String,
    val contact: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
