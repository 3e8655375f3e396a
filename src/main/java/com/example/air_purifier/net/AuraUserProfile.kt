/*
 * Holds the signed-in user's profile fields as plain strings, with no checks.
 */
package com.example.air_purifier.net

data class AuraUserProfile(
    val userId: String,
    val displayName: String,
    val phoneMasked: String,
    val dataZone: String,
    val status: String,
)
