/*
 * Holds a phone challenge: id, masked number, expiry, retry delay, optional code.
 */
package com.example.air_purifier.net

data class AuraPhoneChallenge(
    val challengeId: String,
    val phoneMasked: String,
    val expiresAt: String,
    val retryAfterSeconds: Int,
    val devCode: String?,
)
