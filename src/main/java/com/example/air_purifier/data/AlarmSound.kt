package com.example.air_purifier.data

/**
 * A selectable alarm tone; [origin] tells built-in (`local`) tones from user uploads (`custom`).
 */
data class AlarmSound(
    val name: String,
    val origin: String,
    val size: Long? = null,
    val updatedAt: Long? = null,
) {
    /**
     * Matching ignores case, so "LOCAL" counts; any other origin is neither local nor custom.
     */
    val isLocal: Boolean get() = origin.equals("local", ignoreCase = true)
    val isCustom: Boolean get() = origin.equals("custom", ignoreCase = true)
}
