/*
 * Holds a challenge id, its expiry and an optional authorization URI.
 */
package com.example.air_purifier.net

data class AuraWechatChallenge(
    val challengeId: String,
    val expiresAt: String,
    val authorizationUri: String? = null,
)
