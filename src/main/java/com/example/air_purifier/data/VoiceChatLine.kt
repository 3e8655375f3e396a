/*
 * Single chat message with a role tag and a creation timestamp that defaults to now.
 */
package com.example.air_purifier.data

data class VoiceChatLine(
    val role: String,
    val text: String,
    val atMillis: Long = System.currentTimeMillis(),
) {
    companion object {
        const val ROLE_USER = "user"
        const val ROLE_ASSISTANT = "assistant"
    }
}
