/*
 * Pairs the outcome of an OTA request with the debug record captured for that same request.
 */
package com.example.air_purifier.mqtt

data class OtaFetch(
    val result: OtaResult,
    val debug: OtaSessionDebug,
)
