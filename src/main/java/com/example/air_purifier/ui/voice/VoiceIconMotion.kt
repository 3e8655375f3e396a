/*
 * Four animation states that set the voice glyph's speed and bar size.
 */
package com.example.air_purifier.ui.voice

enum class VoiceIconMotion { Idle, Listening, Speaking, Talking }
