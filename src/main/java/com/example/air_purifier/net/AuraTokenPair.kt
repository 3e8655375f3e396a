/*
 * Holds the access token, refresh token and expiry string together as one value.
 */
package com.example.air_purifier.net

data class AuraTokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String,
)
