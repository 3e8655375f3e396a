/*
 * Carries one voice turn's outcome: a success flag, the transcript and reply, plus optional audio
 * and error codes.
 */
package com.example.air_purifier.net

data class AuraVoiceTurnResult(
    val success: Boolean,
    val sessionId: String,
    val transcript: String,
    val message: String,
    val errorCode: String?,
    val intent: String,
    val audioBase64: String?,
    val audioFormat: String?,
    val ttsErrorCode: String?,
)
