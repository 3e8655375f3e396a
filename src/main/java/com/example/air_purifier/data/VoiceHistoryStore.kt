/*
 * Holds the voice chat history in memory as a StateFlow and mirrors each accepted append into
 * SharedPreferences. The saved list is loaded once, at construction.
 */
package com.example.air_purifier.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 语音对话消息持久化，保留最近 [MAX] 条（SharedPreferences JSON）。 */
class VoiceHistoryStore(context: Context) {
    /**
     * Uses the application context so the store does not keep a shorter-lived context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _messages = MutableStateFlow(
        VoiceHistoryCodec.fromJson(prefs.getString(KEY, null))
    )
    val messages: StateFlow<List<VoiceChatLine>> = _messages.asStateFlow()

    fun append(line: VoiceChatLine) {
        if (line.text.isBlank()) return
        // Trims to the newest MAX lines and persists exactly that list, so with 200 stored,
        // appending one more drops the oldest.
        _messages.update { old ->
            (old + line).takeLast(MAX).also { persist(it) }
        }
    }

    private fun persist(list: List<VoiceChatLine>) {
        prefs.edit().putString(KEY, VoiceHistoryCodec.toJson(list)).apply()
    }

    companion object {
        private const val PREFS = "xinjia_voice_v1"
        private const val KEY = "messages"
        const val MAX = 200
    }
}
