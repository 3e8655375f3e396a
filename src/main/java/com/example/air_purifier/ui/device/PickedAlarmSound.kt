/*
 * Holds a chosen alarm sound's raw bytes, file name and MIME type.
 */
package com.example.air_purifier.ui.device

internal data class PickedAlarmSound(
    val bytes: ByteArray,
    val fileName: String,
    val mime: String,
)
