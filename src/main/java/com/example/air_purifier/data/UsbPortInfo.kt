/*
 * Immutable description of one USB device, keyed, labelled and identified by vendor/product IDs.
 */
package com.example.air_purifier.data

data class UsbPortInfo(
    val key: String,
    val label: String,
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
)
