/*
 * Maps a raw cloud command status, compared case-insensitively, to one of four app states. Null or
 * unknown input becomes processing, which isTerminal treats as the only non-final state.
 */
package com.example.air_purifier.net

import java.util.Locale

/**
 * 云端命令 `status` 映射到 app 状态；除 processing 外均为终态。
 */
object AuraCommandStatus {
    const val PROCESSING = "processing"
    const val SUCCEEDED = "succeeded"
    const val FAILED = "failed"
    const val EXPIRED = "expired"

    fun toAppState(raw: String?): String = when ((raw ?: "").trim().lowercase(Locale.ROOT)) {
        "succeeded" -> SUCCEEDED
        "failed", "cancelled", "canceled" -> FAILED
        "expired" -> EXPIRED
        else -> PROCESSING
    }

    fun isTerminal(appState: String): Boolean =
        appState != PROCESSING
}
